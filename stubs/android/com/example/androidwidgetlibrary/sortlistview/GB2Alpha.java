// Stand-in for the maker's widget library GB2Alpha: the initials of Chinese text (via pinyin4j).
package com.example.androidwidgetlibrary.sortlistview;

public class GB2Alpha {
	private static final GB2Alpha INSTANCE = new GB2Alpha();

	public static GB2Alpha getInstance() {
		return INSTANCE;
	}

	/** Each Chinese character as its pinyin initial, other characters as they are: "张三" gives "zs". */
	public String String2Alpha(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			String p = CharacterParser.pinyin(c);
			sb.append(p != null ? p.charAt(0) : c);
		}
		return sb.toString();
	}
}
