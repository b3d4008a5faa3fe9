/*
 * One group of built-in images: a group type plus its entries, each pairing a full image URI with
 * its thumbnail.
 */
package cn.com.pelrovio.projectk.domain;

import java.util.List;

/**
 * 系统头像/背景图库的一组
 */
public class Person_bgBean {
	private String type;
	private List<ImagePath> list;

	public String getType() {
		return type;
	}

	public List<ImagePath> getList() {
		return list;
	}

	public static class ImagePath {
		private String img_uri;
		private String thumb;

		public String getImg_uri() {
			return img_uri;
		}

		public String getThumb() {
			return thumb;
		}
	}
}
