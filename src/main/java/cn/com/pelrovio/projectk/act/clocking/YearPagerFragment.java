/*
 * Requests a map keyed by year, sending the token, the action type when it is not 0 and the member
 * when it is not the user, and shows one pager page per year. Each reply rebuilds mYears and
 * mData. The keys are collected and sorted in descending order, then each year's value is decoded
 * by the subclass parse, so index i of both lists is the same year. The adapter answers
 * POSITION_NONE, so every notifyDataSetChanged rebuilds all pages through newPage, and showPage
 * lets subclasses bind data to the current page.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page per year, newest first, from one request whose "data" is keyed by year
 * ({"2015": …, "2014": …}). mYears and mData stay index-aligned.
 */
public abstract class YearPagerFragment<T> extends Fragment {
	public ArrayList<String> mYears = new ArrayList<String>();
	/**
	 * Cleared and refilled by this class rather than replaced, so subclasses that keep a reference
	 * to it at construction stay in step.
	 */
	protected ArrayList<T> mData = new ArrayList<T>();
	private String mUrl;
	private int mTypeId;
	private ViewPager mPager;
	private View mProgress;
	private View mNoData;

	/**
	 * typeId, when not 0, is sent as action_type_id.
	 */
	YearPagerFragment(String url, int typeId) {
		mUrl = url;
		mTypeId = typeId;
	}

	abstract T parse(String json);

	abstract Fragment newPage(int position);

	/**
	 * Called whenever the page becomes or stays the current one (also after its view exists).
	 */
	void showPage(Fragment page, int position) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.clocking_year_pager, container, false);
		mProgress = view.findViewById(R.id.year_pager_progress);
		mNoData = view.findViewById(R.id.year_pager_nodata);
		mPager = (ViewPager) view.findViewById(R.id.year_pager);
		// The adapter must be set before loadData, because loadData calls getAdapter() at once.
		mPager.setAdapter(new FragmentStatePagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return mYears.size();
			}

			@Override
			public Fragment getItem(int position) {
				return newPage(position);
			}

			@Override
			public int getItemPosition(Object object) {
				// Makes every page be destroyed and rebuilt on a data change, since a position may
				// now stand for a different year.
				return POSITION_NONE;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				// the title strip also asks for the page before the current one, which an emptied list lacks
				return position < mYears.size() ? mYears.get(position) + "年" : null;
			}

			@Override
			public void setPrimaryItem(ViewGroup container, int position, Object object) {
				super.setPrimaryItem(container, position, object);
				if (object != null) {
					showPage((Fragment) object, position);
				}
			}
		});
		loadData(((BaseClockingAct) getActivity()).mCurrentMemberId);
		return view;
	}

	public void setProgress() {
		mNoData.setVisibility(View.GONE);
		mProgress.setVisibility(View.VISIBLE);
	}

	/**
	 * The caller may have emptied mYears and mData just before; the pager is told at once.
	 */
	public void loadData(int memberId) {
		mPager.getAdapter().notifyDataSetChanged();
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		if (mTypeId != 0) {
			params.put("action_type_id", mTypeId);
		}
		if (memberId != 0) {
			params.put("member_id", memberId);
		}
		new AQuery(getActivity()).ajax(mUrl, params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object, AjaxStatus status) {
				// Hidden on every reply, whether it succeeded or not.
				mProgress.setVisibility(View.GONE);
				JSONObject json = ExtraWorkApply.parse(getActivity(), object, status);
				if (json != null) {
					try {
						mYears.clear();
						mData.clear();
						// optJSONObject gives null when data is missing or is not an object, which
						// leaves both lists empty and shows the no-data view.
						JSONObject data = json.optJSONObject("data");
						if (data != null) {
							Iterator<String> keys = data.keys();
							while (keys.hasNext()) {
								mYears.add(keys.next());
							}
							// A descending string sort. For keys of equal length, such as
							// four-digit years, string order matches numeric order, so the newest
							// year comes first.
							Collections.sort(mYears, Collections.reverseOrder());
							for (String year : mYears) {
								// Decoded in the sorted order, so mData matches mYears index by
								// index.
								mData.add(parse(data.getString(year)));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Runs even after a failed reply, so lists the caller emptied are reflected and
				// the no-data view appears.
				mPager.getAdapter().notifyDataSetChanged();
				mNoData.setVisibility(mYears.isEmpty() ? View.VISIBLE : View.GONE);
			}
		});
	}
}
