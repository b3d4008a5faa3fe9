package cn.com.pelrovio.projectk.service;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import cn.com.pelrovio.projectk.util.ScardFold_Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 后台下载新版安装包，完成后打开系统安装界面。启动它的Intent的data是安装包地址。
 */
public class S_VersionUpdate extends Service {
	/**
	 * 正在下载时为true
	 */
	public static boolean isDloading;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		if (!isDloading && intent != null && intent.getData() != null) {
			isDloading = true;
			new Thread() {
				@Override
				public void run() {
					try {
						download(intent.getDataString());
					} catch (IOException e) {
						Log.e("S_VersionUpdate", "download failed", e);
					} finally {
						isDloading = false;
						stopSelf();
					}
				}
			}.start();
		}
		return START_NOT_STICKY;
	}

	private void download(String url) throws IOException {
		String dir = ScardFold_Util.getSdcard_path("ProjectK/");
		if (dir == null) {
			throw new IOException("sdcard not mounted");
		}
		File apk = new File(dir, "update.apk");
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(apk);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
		startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
