/*
 * Lets a permitted user publish an announcement. The confirm button reads the title and content
 * fields and rejects the form if either is empty. Otherwise it shows a progress dialog and posts
 * both fields with the login token. On a zero code it sets RESULT_OK and finishes, which makes
 * NoticeAct reload its list; any other outcome keeps the form open with its text.
 */
package cn.com.pelrovio.projectk.act.notice;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Notice_New extends BaseActivity {
	
	private AQuery mAQuery;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.notice_new);
		super.onCreate(savedInstanceState);
		setTitle(R.string.main_center_notice_new);
		mAQuery= new AQuery(this);
		setRightButtonListener(R.drawable.button_ensure_xml, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				publishNotice();
			}
		});
	}
	private void publishNotice() {
		String mTitle=mAQuery.id(R.id.notice_publish_title).getText().toString();
		String mContent=mAQuery.id(R.id.notice_publish_content).getText().toString();
		// Only exactly empty text is rejected; the form stays open and no request is sent.
		if(mTitle==null||mContent==null||mTitle.equals("")||mContent.equals("")){
			Toast.makeText(getActivity(), "请填写公告信息！", Toast.LENGTH_SHORT).show();
			return;
		}
		showProgreessDialog(null);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("title", mTitle);
		params.put("content", mContent);
		mAQuery.ajax("https://www.attendance.example/api/announce/create", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
							AjaxStatus status) {
						// The dialog is dismissed before the reply is examined, so it closes on
						// every outcome, including a null body.
						dismissProgressDialog();
						if (object_str == null) {
							Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
						}else{
							Log.i("====ANNOUCE_PUBLISH===", object_str.toString());
							try {
								JSONObject jsonobj;
								try {
									jsonobj = new JSONObject(object_str);
								} catch (JSONException e) {
									// The same one-character retry as the list screen; a second
									// parse failure is only logged, and the user stays on the
									// form.
									jsonobj = new JSONObject(object_str.substring(1));
								}

								if (jsonobj.getInt("code") != 0) {
									ShowServiceMessage.Show(Notice_New.this.getActivity(),
											String.valueOf(jsonobj.getInt("code")));
									return;
								}
								Toast.makeText(getActivity(), "公告发布成功", Toast.LENGTH_SHORT).show();
								// RESULT_OK is what triggers the refresh in the list's
								// onActivityResult.
								Notice_New.this.setResult(RESULT_OK);
								finish();
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}
				});
	}

}
