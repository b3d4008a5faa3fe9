/*
 * Builds a folder path under the external storage root and creates any missing folders first. The
 * trailing slash lets callers append a file name directly, as in dir + "camera_" + time + ".jpg".
 */
package cn.com.pelrovio.projectk.util;

import android.os.Environment;

import java.io.File;

/**
 * SD卡上的应用目录
 */
public class ScardFold_Util {
	/**
	 * 图片缓存目录
	 */
	public static final String imagecake = "ProjectK/image/";

	/**
	 * SD卡上的目录（以"/"结尾，不存在时创建）；SD卡未挂载时返回null
	 */
	public static String getSdcard_path(String folder) {
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return null;
		}
		File dir = new File(Environment.getExternalStorageDirectory(), folder);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}
}
