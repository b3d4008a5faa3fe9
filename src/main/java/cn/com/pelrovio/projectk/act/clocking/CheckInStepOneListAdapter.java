/*
 * Lists the preset check-in places as checkable rows showing each address, with the check mark
 * taken from the place's selected flag; a null list shows no rows.
 */
package cn.com.pelrovio.projectk.act.clocking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import cn.pelrovio.gouuse.attendance.R;

import java.util.List;

/**
 * 打卡地点列表，选中的地点打勾
 */
public class CheckInStepOneListAdapter extends BaseAdapter {
	private Context mContext;
	private List<Address.Place> mPlaces;

	public CheckInStepOneListAdapter(Context context, List<Address.Place> places) {
		mContext = context;
		mPlaces = places;
	}

	@Override
	public int getCount() {
		return mPlaces == null ? 0 : mPlaces.size();
	}

	@Override
	public Address.Place getItem(int position) {
		return mPlaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.check_in_place_item, parent, false);
		}
		// The row layout's root must be a CheckedTextView, because the whole recycled row is cast
		// to it.
		CheckedTextView txt = (CheckedTextView) convertView;
		txt.setText(getItem(position).getAddress());
		// Set on every bind, because a recycled row would otherwise keep the previous place's
		// check mark.
		txt.setChecked(getItem(position).isSelected());
		return convertView;
	}
}
