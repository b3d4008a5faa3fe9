/*
 * Adds to the shared member row the department and group name on one line and a visible dial
 * button. The button opens the dialer with the member's mobile number already filled in. The base
 * adapter builds the row, and this one fills in the extra fields.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.memberselect.MemberList_adapter;

import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.ArrayList;

/**
 * 全部成员：成员行加上职位（group_name）与拨号按钮
 */
public class Contact_Allpeople_adapter extends MemberList_adapter {

	public Contact_Allpeople_adapter(Context context, ArrayList<SortModel> members) {
		super(context, members, false);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		final SortModel member = getItem(position);
		((TextView) view.findViewById(R.id.member_txt_department)).setText(member.getDepartment_name() + "  " + member.getGroup_name());
		View phone = view.findViewById(R.id.member_btn_phone);
		phone.setVisibility(View.VISIBLE);
		// The listener is set again on each bind, so a recycled row dials the member it now shows.
		phone.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ACTION_DIAL only fills in the dialer and does not place the call itself.
				mContext.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + member.getMobile())));
			}
		});
		return view;
	}
}
