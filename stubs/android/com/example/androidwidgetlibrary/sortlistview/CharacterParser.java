// Stand-in for the maker's widget library CharacterParser: Chinese text to pinyin, through pinyin4j.
package com.example.androidwidgetlibrary.sortlistview;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class CharacterParser {
	private static final CharacterParser INSTANCE = new CharacterParser();
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static CharacterParser getInstance() {
		return INSTANCE;
	}

	/** The first reading of a Chinese character without tone, or null for any other character. */
	static String pinyin(char c) {
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			return all != null && all.length > 0 ? all[0] : null;
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			return null;
		}
	}

	/** Each Chinese character as its pinyin, other characters as they are: "张三a" gives "zhangsana". */
	public String getSelling(String chs) {
		StringBuilder sb = new StringBuilder();
		for (char c : chs.toCharArray()) {
			String p = pinyin(c);
			sb.append(p != null ? p : String.valueOf(c));
		}
		return sb.toString();
	}
}
