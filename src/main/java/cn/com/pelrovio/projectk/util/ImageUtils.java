/*
 * Reads photo rotation from EXIF, rotates bitmaps, and decodes images at reduced size either into
 * a width-capped JPEG on disk or into a centre-cropped thumbnail. Both entry points go through
 * decode, which reads only the bounds first and then picks a power-of-two sample size, so a large
 * photo is never decoded at full size. When decoding fails the bitmap is null, and the callers
 * check for that.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * 照片EXIF里记录的旋转角度（0、90、180、270）
	 */
	public static int readPictureDegree(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				// Flipped and transposed orientations also end up here and report no rotation.
				return 0;
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A file that cannot be read counts as upright (0) instead of failing the caller.
			return 0;
		}
	}

	public static Bitmap rotaingImageView(int degree, Bitmap bitmap) {
		if (bitmap == null || degree == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degree);
		// Filtering is on, and a 90 or 270 turn swaps the sides, so 800×600 comes back as 600×800.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/**
	 * 把图片缩到不超过width宽，按quality压成JPEG写到savePath（可与源路径相同）
	 */
	public static void createImageThumbnail(Context context, String fromPath, String savePath, int width, int quality) throws IOException {
		// A height of 0 makes decode's height test always pass, so only the width limits the
		// sample size.
		Bitmap bitmap = decode(fromPath, width, 0);
		if (bitmap == null) {
			throw new IOException("cannot decode " + fromPath);
		}
		if (bitmap.getWidth() > width) {
			// The aspect ratio is kept with integer division: 1000×750 at width 800 gives
			// 750×800/1000 = 600 high.
			bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
		}
		// The output is opened only after the source is fully decoded into memory, which is what
		// lets savePath equal fromPath.
		FileOutputStream out = new FileOutputStream(savePath);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}

	/**
	 * 居中裁成width×height的缩略图
	 */
	public static Bitmap loadImgThumbnail(String path, int width, int height) {
		Bitmap bitmap = decode(path, width, height);
		return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height);
	}

	/**
	 * 按2的幂缩小解码，使宽不小于width、高不小于height
	 */
	private static Bitmap decode(String path, int width, int height) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles while one more halving still covers the target: a 4000-wide image with width 800
		// goes to 2, then 4, then stops because 4000/8 = 500 < 800, and decodes at 1000 wide.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(path, opts);
	}
}
