/*
 * Shows a single announcement. The title, publisher and time come from the bean passed in the
 * "NoticeBean" extra, and the body is fetched from the server by announce_id. The fetched HTML is
 * cleaned with Jsoup, stored in Content and rendered in the WebView through the handler, which
 * also closes the progress dialog opened in onCreate. After every page load a script makes each
 * image call the Java bridge to open its URL. leftContent records that the view has moved away
 * from the body, so Back reloads the announcement instead of closing the screen.
 */
package cn.com.pelrovio.projectk.act.notice;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Noticeslist_bean;
import cn.com.pelrovio.projectk.util.NotificationUtil;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.ProgressBar_util;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * 公告详情页面
 * 
 */
@SuppressLint("JavascriptInterface")
public class NoticeDetialAct extends BaseActivity {
	public static final int NOTICE_DETIAL_APP_ID = 1000;
	WebView webV;
	AQuery aq;
	/**
	 * Holds the cleaned body so both the first render and the Back-key restore load the same HTML.
	 */
	String Content;
	// true while the WebView shows a page opened from the announcement (a tapped image or link)
	boolean leftContent;
	/**
	 * Every message closes the progress dialog. Message 1 renders Content, 4 reports a connection
	 * error and 5 a login failure, while any other value, such as the 0 sent on errors, only
	 * closes the dialog.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ProgressBar_util.stopProgressDialog();
			switch (msg.what) {
			case 1:
				webV.loadDataWithBaseURL("", Content, "text/html", "UTF-8", "");

				break;
			case 4:
				Toast.makeText(getApplicationContext(),
						R.string.toast_public_connecterror, Toast.LENGTH_SHORT)
						.show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(),
						R.string.toast_login_loginfalse, Toast.LENGTH_SHORT)
						.show();
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("JavascriptInterface")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.notice_detial);
		super.onCreate(savedInstanceState);

		setTitle(R.string.main_center_notice);

		aq = new AQuery(this);
		Noticeslist_bean in = (Noticeslist_bean) getIntent()
				.getSerializableExtra("NoticeBean");

		aq.id(R.id.notice_detial_title).getTextView().setText(in.getTitle());

		// When the bean carries no member info, the publisher name is taken from the
		// "sendMemberName" extra instead.
		if (in.getMember_id_info() == null) {
			aq.id(R.id.notice_detial_publisher).text(
					getString(R.string.notice_publisher)
							+ ":"
							+ getIntent()
									.getStringExtra("sendMemberName"));
		} else {
			aq.id(R.id.notice_detial_publisher).text(
					getString(R.string.notice_publisher)
							+ ":"
							+ in.getMember_id_info().getMember_name());
		}

		aq.id(R.id.notice_detial_time).getTextView()
				.setText(in.getCreate_date());
		webV = (WebView) findViewById(R.id.notice_detial_content);
		webV.getSettings().setDefaultTextEncodingName("UTF-8");
		webV.getSettings().setJavaScriptEnabled(true);
		// The bridge name must match the window.imagelistner call in the injected script, or image
		// taps will do nothing.
		webV.addJavascriptInterface(new JavascriptInterface(), "imagelistner");
		webV.setWebViewClient(new MyWebViewClient());
		// The dialog stays open until the callback posts a message, because only the handler stops
		// it.
		ProgressBar_util.startProgressDialog(this);
		getNoitifyDetial(in.getAnnounce_id());
		NotificationUtil.getInstance(this).clearGongGaoNotification();

	}

	/**
	 * Each load replaces the document and drops earlier onclick handlers, so this runs again from
	 * onPageFinished on every page.
	 */
	private void addImageClickListner() {
		// 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
		webV.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{"
				+ "    objs[i].onclick=function()  " + "    {  "
				+ "        window.imagelistner.openImage(this.src);  " + "    }  "
				+ "}" + "})()");
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed while an image or link is showing: the view steps back, the stored body
		// is reloaded and the flag is cleared, so the next Back leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && leftContent) {
			leftContent = false;
			webV.goBack();
			webV.loadDataWithBaseURL("", Content, "text/html", "UTF-8", "");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// 注入js的接口
	public class JavascriptInterface {

		@android.webkit.JavascriptInterface
		public void openImage(final String img) {
			// Bridge methods are called on a background thread, so the load is posted to the
			// WebView's own thread.
			webV.post(new Runnable() {
				@Override
				public void run() {
					leftContent = true;
					webV.loadUrl(img);
				}
			});
		}
	}

	// 监听
	private class MyWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Calling super returns false here, so the WebView loads the URL itself; the flag only
			// records that the body is no longer shown.
			leftContent = true;
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageFinished(view, url);
			// 载入js
			addImageClickListner();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			view.getSettings().setJavaScriptEnabled(true);
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	private void getNoitifyDetial(String announce_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("announce_id", announce_id);
		aq.ajax("https://www.attendance.example/api/announce/get_content", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
							AjaxStatus status) {
						if (object_str == null) {
							handler.sendEmptyMessage(4);
						} else {
							Log.i("====ANNOUCE_CONTENT===", object_str.toString());

							try {
								JSONObject jsonobj, jresult;
								try {
									jsonobj = new JSONObject(object_str);
								} catch (JSONException e) {
									jsonobj = new JSONObject(
											object_str.substring(1));

								}

								if (jsonobj.getInt("code") != 0) {
									handler.sendEmptyMessage(0);
									ShowServiceMessage.Show(
											NoticeDetialAct.this.getActivity(),
											String.valueOf(jsonobj
													.getInt("code")));
									return;
								}
								jresult = jsonobj.getJSONObject("data");
								// the body is written by other members: only the safe tags are shown, no script
								Content = Jsoup.clean(jresult.getString("content"), Safelist.relaxed());
								// Content is assigned before the message is sent, so the handler
								// always renders the newly fetched body.
								handler.sendEmptyMessage(1);

							} catch (JsonSyntaxException e) {
								e.printStackTrace();
								Log.e("===========", e.toString());
							} catch (JSONException e1) {
								// A malformed reply still sends message 0, so the progress dialog
								// does not stay open.
								handler.sendEmptyMessage(0);
								e1.printStackTrace();
								Log.e("===========", e1.toString());
							}
						}
					}
				});

	}

}
