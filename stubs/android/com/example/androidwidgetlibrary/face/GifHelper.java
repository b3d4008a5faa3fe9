// Stand-in for the maker's widget library GifHelper: decodes every frame of a GIF87a/89a stream (own LZW decoder).
package com.example.androidwidgetlibrary.face;

import android.graphics.Bitmap;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifHelper {
	private final List<Bitmap> mFrames = new ArrayList<Bitmap>();
	private int mIndex;
	private byte[] mData;
	private int mPos;

	/** Reads the whole stream and decodes its frames; a broken stream keeps the frames read so far. */
	public void read(InputStream is) {
		mFrames.clear();
		mIndex = 0;
		try {
			mData = ByteStreams.toByteArray(is);
			is.close();
			mPos = 0;
			decode();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		mData = null;
	}

	public int getFrameCount() {
		return mFrames.size();
	}

	/** The current frame (the first one after read). */
	public Bitmap getImage() {
		return mFrames.isEmpty() ? null : mFrames.get(mIndex);
	}

	/** Moves on to the next frame, back to the first after the last, and returns it. */
	public Bitmap nextBitmap() {
		if (mFrames.isEmpty())
			return null;
		mIndex = (mIndex + 1) % mFrames.size();
		return mFrames.get(mIndex);
	}

	private int u8() {
		return mData[mPos++] & 0xff;
	}

	private int u16() {
		return u8() | u8() << 8;
	}

	private int[] colorTable(int size) {
		int[] t = new int[256];
		for (int i = 0; i < size; i++)
			t[i] = 0xff000000 | u8() << 16 | u8() << 8 | u8();
		return t;
	}

	/** Concatenated data sub-blocks up to the zero-length terminator. */
	private byte[] subBlocks() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		for (int n; (n = u8()) > 0; mPos += n)
			bos.write(mData, mPos, n);
		return bos.toByteArray();
	}

	private void decode() {
		String sig = new String(mData, 0, 6);
		if (!sig.startsWith("GIF"))
			return;
		mPos = 6;
		int width = u16(), height = u16(), flags = u8();
		mPos += 2; // background colour index, pixel aspect ratio
		int[] global = (flags & 0x80) != 0 ? colorTable(2 << (flags & 7)) : null;
		int[] canvas = new int[width * height];
		int[] saved = null;
		int disposal = 0, transparent = -1;
		int[] last = null; // bounds of the previous frame, for its disposal
		while (mPos < mData.length) {
			int block = u8();
			if (block == 0x3b)
				break;
			if (block == 0x21) {
				int label = u8();
				byte[] ext = subBlocks();
				if (label == 0xf9 && ext.length >= 4) {
					disposal = (ext[0] >> 2) & 7;
					transparent = (ext[0] & 1) != 0 ? ext[3] & 0xff : -1;
				}
			} else if (block == 0x2c) {
				int fx = u16(), fy = u16(), fw = u16(), fh = u16(), f = u8();
				int[] colors = (f & 0x80) != 0 ? colorTable(2 << (f & 7)) : global;
				int minCode = u8();
				byte[] pixels = lzw(subBlocks(), minCode, fw * fh);
				if (last != null && last[4] == 2) {
					for (int y = last[1]; y < last[1] + last[3] && y < height; y++)
						for (int x = last[0]; x < last[0] + last[2] && x < width; x++)
							canvas[y * width + x] = 0;
				} else if (last != null && last[4] == 3 && saved != null) {
					System.arraycopy(saved, 0, canvas, 0, canvas.length);
				}
				saved = disposal == 3 ? canvas.clone() : null;
				boolean interlaced = (f & 0x40) != 0;
				for (int row = 0; row < fh; row++) {
					int y = fy + (interlaced ? interlacedRow(row, fh) : row);
					if (y >= height)
						continue;
					for (int col = 0; col < fw && fx + col < width; col++) {
						int idx = pixels[row * fw + col] & 0xff;
						if (idx != transparent && colors != null)
							canvas[y * width + fx + col] = colors[idx];
					}
				}
				mFrames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
				last = new int[] { fx, fy, fw, fh, disposal };
				disposal = 0;
				transparent = -1;
			} else {
				break;
			}
		}
	}

	/** The image row stored as the n-th row of an interlaced frame (passes of 8, 8, 4, 2 rows). */
	private static int interlacedRow(int n, int h) {
		int p1 = (h + 7) / 8, p2 = (h + 3) / 8, p3 = (h + 1) / 4;
		if (n < p1)
			return n * 8;
		n -= p1;
		if (n < p2)
			return 4 + n * 8;
		n -= p2;
		if (n < p3)
			return 2 + n * 4;
		return 1 + (n - p3) * 2;
	}

	/** Variable-length LZW as GIF uses it: codes LSB first, clear and end codes, at most 12 bits. */
	private static byte[] lzw(byte[] data, int minCode, int count) {
		byte[] out = new byte[count];
		int clear = 1 << minCode, end = clear + 1;
		int[] prefix = new int[4096];
		byte[] suffix = new byte[4096], first = new byte[4096], stack = new byte[4097];
		for (int i = 0; i < clear; i++) {
			suffix[i] = (byte) i;
			first[i] = (byte) i;
		}
		int size = minCode + 1, next = clear + 2, prev = -1;
		int acc = 0, bits = 0, pos = 0, n = 0;
		while (n < count) {
			while (bits < size && pos < data.length) {
				acc |= (data[pos++] & 0xff) << bits;
				bits += 8;
			}
			if (bits < size)
				break;
			int code = acc & ((1 << size) - 1);
			acc >>>= size;
			bits -= size;
			if (code == clear) {
				size = minCode + 1;
				next = clear + 2;
				prev = -1;
				continue;
			}
			if (code == end || code > next || prev == -1 && code >= clear)
				break;
			if (prev == -1) {
				out[n++] = suffix[code];
				prev = code;
				continue;
			}
			int top = 0, c = code;
			if (code == next) {
				stack[top++] = first[prev];
				c = prev;
			}
			while (c >= clear) {
				stack[top++] = suffix[c];
				c = prefix[c];
			}
			stack[top++] = suffix[c];
			if (next < 4096) {
				prefix[next] = prev;
				suffix[next] = code == next ? first[prev] : first[code];
				first[next] = first[prev];
				next++;
				if (next == 1 << size && size < 12)
					size++;
			}
			while (top > 0 && n < count)
				out[n++] = stack[--top];
			prev = code;
		}
		return out;
	}
}
