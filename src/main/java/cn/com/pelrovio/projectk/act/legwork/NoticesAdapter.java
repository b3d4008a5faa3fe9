/*
 * Binds a list of Notice objects to rows that show content, date, recipient names and reply count,
 * reading directly from the list given to the constructor. Rows are recycled through convertView,
 * and ViewHolderUtils.get looks up each child view.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.ViewHolderUtils;

import java.util.ArrayList;

public class NoticesAdapter extends BaseAdapter{

	private Context mContext;
	private ArrayList<Notice> mNotices;

	public NoticesAdapter(Context context, ArrayList<Notice> notices) {
		this.mNotices = notices;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return mNotices.size();
	}

	@Override
	public Notice getItem(int position) {
		return mNotices.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.legwork_notices_item, null);
		}
		
		TextView txtContent = ViewHolderUtils.get(convertView, R.id.message_txt_content);
		TextView txtDate = ViewHolderUtils.get(convertView, R.id.message_txt_date);
		TextView txtMsgnum = ViewHolderUtils.get(convertView, R.id.message_txt_msgnum);
		TextView txtToMembers = ViewHolderUtils.get(convertView, R.id.message_txt_to_members);

		Notice notice = getItem(position);
		txtContent.setText(notice.getContent());
		txtDate.setText(notice.getAdd_date());
		txtToMembers.setText(notice.getTo_member_names());
		// The count goes through String.valueOf because TextView.setText(int) would treat a bare
		// int as a string resource id.
		txtMsgnum.setText(String.valueOf(notice.getReply_total()));

		return convertView;
	}

}
