/*
 * Adapts a list of SortModel members, sorted by sort letter, into rows with an avatar, a name, a
 * department, an optional letter header and an optional checkbox. The letter header appears on the
 * first row of each letter group, which getSectionForPosition and getPositionForSection find
 * together. updateListView swaps in a new list and redraws.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import cn.pelrovio.gouuse.attendance.R;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;
import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.List;

/**
 * 按拼音分组的成员列表，多选时每行显示选中状态
 */
public class MemberList_adapter extends BaseAdapter {

	protected Context mContext;
	private List<SortModel> mMembers;
	private boolean mIsMultiChoice;
	private ImageOptions mOptions = new ImageOptions();

	public MemberList_adapter(Context context, List<SortModel> members, boolean isMultiChoice) {
		mContext = context;
		mMembers = members;
		mIsMultiChoice = isMultiChoice;
		// Avatars are drawn with rounded corners and cached in memory and on disk. The default
		// avatar image is used when loading fails.
		mOptions.round = 10;
		mOptions.memCache = true;
		mOptions.fileCache = true;
		mOptions.fallback = R.drawable.user_default_avator;
	}

	@Override
	public int getCount() {
		return mMembers.size();
	}

	@Override
	public SortModel getItem(int position) {
		return mMembers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Rows are reused, so every field below is set on each call, not only when the row is
			// inflated.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.memberlist_item, null);
		}
		AQuery aq = new AQuery(convertView);
		SortModel member = getItem(position);
		String avatar = member.getAvatar();
		// A relative avatar path gets the server's base address in front. Empty or null values,
		// and values already starting with http or https, are left as they are.
		if (avatar != null && !avatar.equals("") && !avatar.startsWith("http")) {
			avatar = "http://www.attendance-app.example/" + avatar;
		}
		aq.id(R.id.member_img_avatar).image(avatar, mOptions);
		aq.id(R.id.member_txt_name).text(member.getMember_name());
		aq.id(R.id.member_txt_department).text(member.getDepartment_name());
		// The header shows only when this row is the first with its letter: for letters A, A, B,
		// rows 0 and 2 show headers and row 1 hides its header.
		if (position == getPositionForSection(getSectionForPosition(position))) {
			aq.id(R.id.catalog).visibility(View.VISIBLE).text(member.getSortLetters());
		} else {
			aq.id(R.id.catalog).visibility(View.GONE);
		}
		// The checkbox mirrors the model's selected flag and is hidden when multi-choice is off.
		aq.id(R.id.member_checkbox).visibility(mIsMultiChoice ? View.VISIBLE : View.GONE).checked(member.getIsSelected());
		return convertView;
	}

	public void updateListView(List<SortModel> list) {
		mMembers = list;
		notifyDataSetChanged();
	}

	public int getSectionForPosition(int position) {
		// Returns the char code of the first sort letter, for example 65 for "A", and that code
		// serves as the section number.
		return mMembers.get(position).getSortLetters().charAt(0);
	}

	/** 该字母首次出现的位置，没有时返回-1 */
	public int getPositionForSection(int section) {
		// A linear scan that upper-cases each stored letter before comparing, so every header
		// check in getView may take one pass over the list.
		for (int i = 0; i < getCount(); i++) {
			if (mMembers.get(i).getSortLetters().toUpperCase().charAt(0) == section) {
				return i;
			}
		}
		return -1;
	}
}
