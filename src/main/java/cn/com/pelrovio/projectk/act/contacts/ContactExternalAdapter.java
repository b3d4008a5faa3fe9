/*
 * Binds external contacts to list rows. Each row shows a rounded, cached avatar, the member name,
 * the company name and a dial button that opens the phone dialer with the contact's mobile number.
 * Rows are grouped by the first character of each contact's sort letters. A catalog header appears
 * only on the first row of a group, which is found by scanning the list, so the list must already
 * be sorted by those letters for each header to appear once.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import cn.pelrovio.gouuse.attendance.R;

import com.androidquery.AQuery;
import com.androidquery.callback.ImageOptions;

import java.util.List;

public class ContactExternalAdapter extends BaseAdapter {

	private Context mContext;
	private List<NewContact> mContacts;

	/**
	 * Shared by every row: corners rounded by 10, images kept in the memory and file caches, and
	 * the default avatar drawable set as the fallback image.
	 */
	private ImageOptions options = new ImageOptions();

	public ContactExternalAdapter(Context pContext, List<NewContact> pContacts) {

		mContext = pContext;
		mContacts = pContacts;

		options.round = 10;
		options.memCache = true;
		options.fileCache = true;
		options.fallback = R.drawable.user_default_avator;
	}

	@Override
	public int getCount() {

		return mContacts.size();
	}

	@Override
	public NewContact getItem(int pPosition) {

		return mContacts.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {

		return pPosition;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {

		if (pConvertView == null) {

			pConvertView = LayoutInflater.from(mContext).inflate(R.layout.contact_external_item, null);
		}

		final AQuery aq = new AQuery(pConvertView);

		final NewContact member = getItem(pPosition);

		String avator = member.getAvatar();

		// Avatars that are not already absolute http URLs are treated as server-relative paths and
		// prefixed with the site base; null or empty values pass through unchanged.
		if (avator != null && !avator.equals("") && !avator.startsWith("http")) {

			avator = "http://www.attendance-app.example/" + avator;
		}

		aq.id(R.id.contact_org_addapter_image).image(avator, options);
		aq.id(R.id.contact_org_addapter_name).text(member.getMember_name());
		aq.id(R.id.contact_org_addapter_position).text(member.getCompany_name());

		final String phoneNum = member.getMobile();

		final ImageButton phone_b = (ImageButton) pConvertView.findViewById(R.id.contact_org_addapter_phone);

		ImageButton button = (ImageButton) pConvertView.findViewById(R.id.contact_org_addapter_message);
		phone_b.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View v) {

				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_DIAL);
				intent.setData(Uri.parse("tel:" + phoneNum));
				mContext.startActivity(intent);

			}
		});

		// Example: sort letters "L" give section 76. If the first contact with letter L sits at
		// index 3, only row 3 shows the L header and rows 4, 5 and so on hide it.
		int section = this.getSectionForPosition(pPosition);

		if (pPosition == this.getPositionForSection(section)) {

			aq.id(R.id.catalog).visibility(View.VISIBLE);
			aq.id(R.id.catalog).text(member.getSortLetters());

		} else {

			aq.id(R.id.catalog).visibility(View.GONE);
		}

		return pConvertView;
	}

	/**
	 * Replaces the backing list by reference, so later changes to the passed list show up on the
	 * next redraw.
	 */
	public void updateListView(List<NewContact> list) {

		mContacts = list;

		notifyDataSetChanged();
	}

	/**
	 * Returns the character code of the first sort letter, so "#" yields 35 and "B" yields 66.
	 */
	public int getSectionForPosition(int position) {
		return mContacts.get(position).getSortLetters().charAt(0);
	}

	/**
	 * Scans linearly for the first contact whose uppercased first sort letter equals the section
	 * code. Returns -1 when no contact has that letter, and callers use that to skip scrolling.
	 */
	public int getPositionForSection(int section) {

		for (int i = 0; i < getCount(); i++) {

			String sortStr = mContacts.get(i).getSortLetters();
			char firstChar = sortStr.toUpperCase().charAt(0);
			if (firstChar == section) {
				return i;
			}
		}

		return -1;
	}
}
