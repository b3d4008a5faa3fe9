/*
 * Sends requests that accept, reject or add an external contact, and reports each success to
 * registered observers. One shared instance is created lazily. Each public call builds the token
 * and member parameters, and request posts them asynchronously. When the server returns code 0,
 * observers receive the matching Type value, so one listener can tell which operation finished;
 * failures show a server message or a network toast instead and notify no one.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.content.Context;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.util.ProgressDialogUtils;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Observable;

import org.json.JSONObject;

public class ContactOperationHelper extends Observable {

	private static ContactOperationHelper mHelper;

	public enum Type {

		agree, refuse, add;
	}

	private ContactOperationHelper() {

	}

	/**
	 * Double-checked creation: the unsynchronized check skips locking once the instance exists,
	 * and the second check inside the lock stops two threads from each creating one.
	 */
	public static ContactOperationHelper getInstance() {

		if (mHelper == null) {

			synchronized (ContactOperationHelper.class) {

				if (mHelper == null) {

					mHelper = new ContactOperationHelper();
				}
			}
		}

		return mHelper;
	}

	public void agree(int pMemberId, Context pContext) {

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("token", Login_util.getInstance().getToken(pContext));
		params.put("member_id", pMemberId);
		params.put("type", 0);

		request(pContext, params, "https://www.attendance-app.example/api/out_contact/operate", Type.agree);
	}

	public void refuse(int pMemberId, Context pContext) {

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("token", Login_util.getInstance().getToken(pContext));
		params.put("member_id", pMemberId);
		// Uses the same endpoint as agree; only this type value differs.
		params.put("type", 1);

		request(pContext, params, "https://www.attendance-app.example/api/out_contact/operate", Type.refuse);
	}

	public void add(int pCompanyId, int pMemberId, Context pContext) {

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("token", Login_util.getInstance().getToken(pContext));
		params.put("member_id", pMemberId);
		params.put("company_id", pCompanyId);

		request(pContext, params, "https://www.attendance-app.example/api/out_contact/add_to_mycontact", Type.add);
	}

	private void request(final Context pContext, HashMap<String, Object> pParams, String pUrl, final Type pType) {

		new AQuery(pContext).ajax(pUrl, pParams, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String pUrl, String pResponse, AjaxStatus pStatus) {

				super.callback(pUrl, pResponse, pStatus);

				// Hidden on every response, whatever the outcome.
				ProgressDialogUtils.hideProgress();

				if (pStatus.getCode() == 200) {

					try {

						JSONObject jsonObject = new JSONObject(pResponse);

						if (jsonObject.getInt("code") == 0) {

							// Observable.notifyObservers does nothing unless the object is first
							// marked changed, and it clears that mark after notifying.
							setChanged();

							notifyObservers(pType);

						} else {

							ShowServiceMessage.Show(pContext, jsonObject.getString("code"));
						}

					} catch (Exception e) {

						// Parse errors are only printed, and observers are not notified.
						e.printStackTrace();
					}

				} else {

					Toast.makeText(pContext, R.string.network_unconnected, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
}
