/*
 * Month calendar fragment built on an InfiniteViewPager whose adapter reports Integer.MAX_VALUE
 * pages, each page a seven-column GridView of 42 days. Pages map to months relative to the pair
 * mMonth and mBasePage: showMonth re-bases both to the current page on each change, and monthAt
 * counts months from that pair. Marks and the clicked day are keyed by "YYYY-MM-DD" strings and
 * are written from outside (CalendarUtil sets them directly); notifyDataChange then redraws the
 * pages that exist. mListener receives onChangeMonth on every page change and on the first show,
 * and onSelectDate on a tap.
 */
package cn.com.pelrovio.projectk.pubv.clender;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.clocking.InfiniteViewPager;

import hirondelle.date4j.DateTime;

import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Month calendar, one swipeable page per month, Sunday first. Days can carry a mark (a dot in
 * the given background) and one clicked day a cell background.
 */
public class CaldroidFragment extends Fragment {
	/**
	 * Package-private so CalendarUtil can fill it; values are drawable resource ids drawn as the
	 * day's dot.
	 */
	HashMap<String, Integer> mMarks = new HashMap<String, Integer>();
	/**
	 * Null means no day gets the click background.
	 */
	String mClickDay;
	private int mClickRes;
	CaldroidListener mListener;
	/** the month shown at page mBasePage */
	private DateTime mMonth = DateTime.today(TimeZone.getDefault());
	private int mBasePage;
	private InfiniteViewPager mPager;
	private TextView mTitle;

	/**
	 * Goes through the default time zone to the same "YYYY-MM-DD" form DayAdapter.getView builds,
	 * so keys stored from a Date match the keys looked up per cell.
	 */
	static String key(Date date) {
		return CalendarHelper.convertDateToDateTime(date).format("YYYY-MM-DD");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.calendar_layout, container, false);
		LinearLayout week = (LinearLayout) root.findViewById(R.id.calendar_week);
		// getShortWeekdays is indexed 1 to 7 from Sunday, with index 0 unused, so the loop starts
		// at 1 and the header runs Sunday first, like the DayAdapter grid.
		String[] names = new DateFormatSymbols().getShortWeekdays();
		for (int day = 1; day <= 7; day++) {
			TextView name = (TextView) inflater.inflate(R.layout.cell_header, week, false);
			name.setText(names[day]);
			// Width 0 with weight 1 splits the row into seven equal columns.
			week.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		mTitle = (TextView) root.findViewById(R.id.calendar_title);
		mPager = (InfiniteViewPager) root.findViewById(R.id.calendar_pager);
		// mMonth is tied to page OFFSET here; the first showMonth then shifts it by however far
		// the pager's current item is from OFFSET.
		mBasePage = InfiniteViewPager.OFFSET;
		mPager.setAdapter(new MonthPagerAdapter());
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showMonth();
			}
		});
		root.findViewById(R.id.calendar_prev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One page back is one month back through monthAt, and the page change triggers
				// showMonth.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
			}
		});
		root.findViewById(R.id.calendar_next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
			}
		});
		showMonth();
		return root;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// A null mPager tells moveToDateTime and notifyDataChange that there is no view, so they
		// only store state or do nothing.
		mPager = null;
	}

	private DateTime monthAt(int page) {
		// Months are counted as year*12 + month-1, moved by the page distance and split back. With
		// mMonth at month 11 of year Y and page three past mBasePage: m = 12Y+10+3 = 12(Y+1)+1,
		// giving month 2 of year Y+1.
		int m = mMonth.getYear() * 12 + mMonth.getMonth() - 1 + page - mBasePage;
		// Always the 1st; only year and month matter to callers.
		return DateTime.forDateOnly(m / 12, m % 12 + 1, 1);
	}

	private void showMonth() {
		// Re-basing moves mMonth and mBasePage together, so monthAt still gives the same month for
		// every page, and pages built earlier stay consistent with new ones.
		int page = mPager.getCurrentItem();
		mMonth = monthAt(page);
		mBasePage = page;
		// No zero padding, e.g. month 2 shows as 2月.
		mTitle.setText(mMonth.getYear() + "年" + mMonth.getMonth() + "月");
		// Month is passed first, 1-based, then the year.
		if (mListener != null)
			mListener.onChangeMonth(mMonth.getMonth(), mMonth.getYear());
	}

	public void moveToDateTime(DateTime date) {
		// Before the view exists only mMonth is stored; the first showMonth then opens on that
		// month.
		if (mPager == null) {
			mMonth = date;
		} else {
			// Target page is mBasePage plus the month difference; going from month 11 to month 2
			// of the next year is 12 + 2 - 11 = 3 pages. Without smooth scrolling the jump is
			// direct, and when the page actually changes onPageSelected runs showMonth.
			mPager.setCurrentItem(mBasePage + (date.getYear() - mMonth.getYear()) * 12 + date.getMonth() - mMonth.getMonth(), false);
		}
	}

	public void setClickBackgroundResourceForDate(int resId, Date date) {
		// Only stores the values; the cells pick them up after notifyDataChange.
		mClickRes = resId;
		mClickDay = key(date);
	}

	/** Redraws the month pages on screen after marks or the clicked day changed. */
	public void notifyDataChange() {
		// Reaches only the pages the pager holds now; pages built later read mMarks and mClickDay
		// in getView anyway.
		if (mPager != null) {
			for (int i = 0; i < mPager.getChildCount(); i++) {
				((BaseAdapter) ((GridView) mPager.getChildAt(i)).getAdapter()).notifyDataSetChanged();
			}
		}
	}

	private class MonthPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return Integer.MAX_VALUE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The GridView is both the page view and the key object instantiateItem returns.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			final GridView grid = new GridView(getActivity());
			grid.setNumColumns(7);
			grid.setSelector(android.R.color.transparent);
			// Each page's adapter fixes its month at creation; since re-basing keeps monthAt
			// stable per page, a page needs no update when another page is selected.
			grid.setAdapter(new DayAdapter(monthAt(position)));
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The inner position is the cell index, not the page; the cell's DateTime is
					// turned into a Date in the default time zone.
					if (mListener != null)
						mListener.onSelectDate(CalendarHelper.convertDateTimeToDate((DateTime) grid.getAdapter().getItem(position)), view);
				}
			});
			container.addView(grid);
			return grid;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	/** Six weeks from the Sunday on or before the first of the month. */
	private class DayAdapter extends BaseAdapter {
		private DateTime mFirst;
		private int mMonthNo;

		DayAdapter(DateTime month) {
			mMonthNo = month.getMonth();
			// getWeekDay runs from 1 for Sunday to 7 for Saturday, so going back getWeekDay-1 days
			// reaches the Sunday on or before the 1st; a month starting on Wednesday (4) begins
			// the grid 3 days earlier.
			mFirst = month.minusDays(month.getWeekDay() - 1);
		}

		@Override
		public int getCount() {
			// Six rows of seven is enough for any month: at most 6 leading days plus 31 is 37
			// cells.
			return 42;
		}

		@Override
		public DateTime getItem(int i) {
			return mFirst.plusDays(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			// Recycled cells are reused, so every property set below is always reset, including
			// the dot and the background.
			if (view == null)
				view = LayoutInflater.from(getActivity()).inflate(R.layout.calendar_cell, parent, false);
			DateTime day = getItem(i);
			String key = day.format("YYYY-MM-DD");
			TextView text = (TextView) view.findViewById(R.id.day);
			text.setText(String.valueOf(day.getDay()));
			// Today's colour takes priority; other days outside this page's month are greyed.
			if (day.isSameDayAs(DateTime.today(TimeZone.getDefault())))
				text.setTextColor(Color.parseColor("#ff549a1f"));
			else
				text.setTextColor(Color.parseColor(day.getMonth() == mMonthNo ? "#ff333333" : "#ffbbbbbb"));
			Integer mark = mMarks.get(key);
			// Resource 0 clears the background, so unmarked days show no dot.
			view.findViewById(R.id.dot).setBackgroundResource(mark == null ? 0 : mark);
			view.setBackgroundResource(key.equals(mClickDay) ? mClickRes : 0);
			return view;
		}
	}
}
