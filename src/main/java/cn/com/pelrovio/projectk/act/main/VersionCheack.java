/*
 * Checks whether a newer build of the app has been published and offers it for download. One
 * shared instance reads the installed versionCode, fetches version JSON from a server and compares
 * it with the remote version_number. When the remote number is higher, it shows a dialog whose
 * confirm button opens the download link and may also start an uninstall. The int version field is
 * both the cached local version and a fallback: getCurrentVersion overwrites it after every
 * successful lookup and returns it unchanged when the lookup fails.
 */
package cn.com.pelrovio.projectk.act.main;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.dialog.M_Dialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheack {
	/**
	 * Created lazily in getInstance under the class lock, so concurrent first calls still get a
	 * single instance.
	 */
	private static VersionCheack version_instant = null;
	private final String version_number = "version_number";
	private final String download_link = "download_link";
	private final String versioncheackUrl = "http://www.vendor.example/version/getVerInfo";
	/**
	 * Returned by getCurrentVersion until a package lookup succeeds; setVersion can also change
	 * it.
	 */
	private int version = 100;
	private String download_url = "";

	private VersionCheack() {
	}

	public static VersionCheack getInstance() {
		synchronized (VersionCheack.class) {
			if (version_instant == null)
				version_instant = new VersionCheack();
		}
		return version_instant;
	}

	/**
	 * Reads versionCode for this app's own package. On NameNotFoundException the previous field
	 * value is returned, which is 100 before any successful call.
	 */
	public int getCurrentVersion(Context context) {
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			// 找不到包信息时保留原有版本号
		}
		if (packInfo != null)
			version = packInfo.versionCode;
		return version;
	}

	public String getCurrentVersionName(Context context) {
		String versionName = "";
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(context.getPackageName(),
					0);
		} catch (PackageManager.NameNotFoundException e) {
			// 找不到包信息时返回空版本名
		}
		if (packInfo != null)
			versionName = packInfo.versionName;
		return versionName;
	}

	/**
	 * The response arrives asynchronously and is handled in the callback. DownLoadFrom equal to 1
	 * turns on the "already latest" toast; any other value keeps the check silent unless an update
	 * is found.
	 */
	public void cheackVersion(final Context context, final int DownLoadFrom) {

		// Local copy that the callback captures; the call also refreshes the field.
		final int version = getCurrentVersion(context);
		AQuery aq = new AQuery(context);
		aq.ajax("https://www.checkin.example/api/version/getVerInfo?app=android",
				String.class, new AjaxCallback<String>() {
					public void callback(String url, String object_str,
							AjaxStatus status) {
						// A null or empty body only shows a connection-error toast, and the plugin
						// check is skipped.
						if (null == object_str || object_str.isEmpty()) {
							Toast.makeText(context, R.string.toast_public_connecterror,
									Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							JSONObject object = null;
							// If the body does not parse, it is parsed again with its first
							// character dropped; a second failure reaches the outer catch and is
							// only printed.
							try {
								object = new JSONObject(object_str);
							} catch (JSONException e) {
								object = new JSONObject(object_str.substring(1));
							}
							// Code 1 means success, and optBoolean makes a missing isUninstallOld
							// false. Example: local 12 and remote 13 show the dialog; local 13 and
							// remote 13 show the toast only when DownLoadFrom is 1.
							if (object.getInt("code") == 1) {
								// json 解析
								JSONObject job = object.getJSONObject("data");
								int lastCode = job.getInt(version_number);
								boolean isUninstallOld = job
										.optBoolean("isUninstallOld");
								if (version < lastCode) {
									showDiaolg(isUninstallOld, context,
											job.getString(download_link),
											job.getString("description"));

								} else {
									if (DownLoadFrom == 1)
										Toast.makeText(context,
												"当前最新版本，无需更新",
												Toast.LENGTH_SHORT).show();
								}
								// Runs after both the update and the no-update branch, but not
								// when code is not 1.
								VersionCheack.getInstance()
										.checkPluginVersion(context);
							} else {
								if (DownLoadFrom == 1)
									Toast.makeText(context,
											"当前最新版本，无需更新",
											Toast.LENGTH_SHORT).show();
								return;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
	}

	public void showDiaolg(final boolean isUninstall, final Context context,
			final String url,String content) {

		M_Dialog dialog = new M_Dialog(context);
		dialog.setTitle("发现新版本啦！");
		// Every backslash first becomes q, so a backslash followed by n becomes "qn" and then a
		// real newline, and a backslash followed by t becomes a tab.
		dialog.setMessage(content.replace("\\", "q").replace("qn", "\n")
				.replace("qt", "\t"));
		dialog.setOK(R.string.main_set_version_download,
				new M_Dialog.M_DialogClick() {
					public void click(Dialog dialog, View v) {
						dialog.dismiss();
						String downUrl = url;
						if(!url.contains("://")){
						
							downUrl="http://"+url;
						}

						Uri uri = Uri.parse(downUrl);
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(it);
						// With isUninstall set, the uninstall screen for a fixed package starts
						// right after the view intent, so both activities are launched.
						if(isUninstall){
							Uri packageURI = Uri.parse("package:cn.com.pelrovio.projectk.act");  
							Intent uninstallIntent = new Intent(Intent.ACTION_DELETE,packageURI);  
							context.startActivity(uninstallIntent);
						}
						
					}
				});

		dialog.setCancel(R.string.main_set_version_cancel,
				new M_Dialog.M_DialogClick() {
					public void click(Dialog dialog, View v) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Scans the installed packages and logs the version of the first one whose package name starts
	 * with a fixed prefix; the result is only logged.
	 */
	public void checkPluginVersion(Context context) {
		// 获取packagemanager的实例
		PackageManager packageManager = context.getPackageManager();
		// getInstalledPackages方法获取的是一个包含应用信息的集合，每个应用信息都封装在packageinfo中
		List<PackageInfo> packinfos = packageManager.getInstalledPackages(0);

		// 遍历，找到第一个插件后停止
		for (int i = 0, size = packinfos.size(); i < size; i++) {
			PackageInfo pinfo = packinfos.get(i);
			if (pinfo.applicationInfo.packageName.startsWith("cn.com.bc.pk.sd")) {

				Log.e("=================", pinfo.versionName + "   "
						+ pinfo.versionCode);
				break;
			}
		}
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public String getDownload_url() {
		return download_url;
	}

	public void setDownload_url(String download_url) {
		this.download_url = download_url;
	}

}
