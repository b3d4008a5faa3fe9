/*
 * Shows a two-item dialog that starts either the camera, told to write to a new timestamped file
 * in the image folder, or the gallery picker; the caller's onActivityResult then asks for the
 * matching path. The camera target is kept in the static mCameraPath between the dialog and
 * getCameraImagePath, so the dialog must come first. Both results are rewritten in place through
 * ImageUtils, scaled to the given width as JPEG at quality 85.
 */
package cn.com.pelrovio.projectk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 拍照或从相册选图：结果回到调用者的onActivityResult，拍照的请求码为2，相册为4
 */
public class SelectImageUtils {
	private static final int REQUEST_CAMERA = 2;
	private static final int REQUEST_PHOTO = 4;
	private static String mCameraPath;

	/**
	 * @param cancelable 返回键和点对话框外能否关闭
	 * @param maxCount 相册一次可选的张数；调用方只选一张，相册也只返回一张，故不使用
	 */
	public static void showSelectImageDialog(final Activity act, boolean cancelable, final int maxCount) {
		new AlertDialog.Builder(act).setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String dir = ScardFold_Util.getSdcard_path(ScardFold_Util.imagecake);
				// The folder is checked for both choices, because both results are written into
				// it.
				if (dir == null) {
					Toast.makeText(act, "无法保存上传的图片，请检查SD卡是否挂载", Toast.LENGTH_SHORT).show();
				} else if (which == 0) {
					// The millisecond timestamp gives each shot a file name of its own.
					mCameraPath = dir + "camera_" + System.currentTimeMillis() + ".jpg";
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mCameraPath)));
					act.startActivityForResult(intent, REQUEST_CAMERA);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					intent.setType("image/*");
					act.startActivityForResult(intent, REQUEST_PHOTO);
				}
			}
		}).setNegativeButton("取消", null).setCancelable(cancelable).show();
	}

	/**
	 * 刚拍的照片，压到width宽后的路径；没拍成时为null
	 */
	public static String getCameraImagePath(Activity act, Intent data, int width) {
		// The intent is not read: if no file was written at the camera target, the answer is null.
		if (mCameraPath == null || !new File(mCameraPath).exists()) {
			return null;
		}
		return compress(act, mCameraPath, width);
	}

	/**
	 * 相册选中的图片复制到应用目录并压到width宽后的路径；取不到时为null
	 */
	public static String getPhotoImagePath(Activity act, Intent data, int width) {
		String dir = ScardFold_Util.getSdcard_path(ScardFold_Util.imagecake);
		if (data == null || data.getData() == null || dir == null) {
			return null;
		}
		String path = dir + "photo_" + System.currentTimeMillis() + ".jpg";
		try {
			InputStream in = act.getContentResolver().openInputStream(data.getData());
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buf = new byte[8192];
				// Copies the picked image to a new file in 8192-byte chunks, because compress
				// overwrites the path it is given and must not touch the gallery's own file.
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			} finally {
				in.close();
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return compress(act, path, width);
	}

	private static String compress(Activity act, String path, int width) {
		try {
			// Source and target are the same path, so the file is replaced by its compressed
			// version.
			ImageUtils.createImageThumbnail(act, path, path, width, 85);
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
