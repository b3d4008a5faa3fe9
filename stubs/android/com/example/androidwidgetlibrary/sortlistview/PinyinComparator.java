// Stand-in for the maker's widget library PinyinComparator: orders members A to Z by pinyin, "#" last.
package com.example.androidwidgetlibrary.sortlistview;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {

	@Override
	public int compare(SortModel a, SortModel b) {
		if (a.getSortLetters().equals(b.getSortLetters()))
			return a.getFullSpell().compareTo(b.getFullSpell());
		if (a.getSortLetters().equals("#"))
			return 1;
		if (b.getSortLetters().equals("#"))
			return -1;
		return a.getSortLetters().compareTo(b.getSortLetters());
	}
}
