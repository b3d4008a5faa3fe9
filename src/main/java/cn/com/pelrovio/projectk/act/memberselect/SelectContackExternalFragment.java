/*
 * Lists the external contacts in a multiple-choice member list sorted by pinyin, where a tap flips
 * a contact's selected flag. The rows live in the inherited members list, so the base
 * getSelectDatas returns every contact whose flag is on. Contacts are loaded with type 0 through
 * load, converted to SortModel with a full spell and a sort letter, and then sorted.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.contacts.NewContact;

import com.example.androidwidgetlibrary.sortlistview.CharacterParser;
import com.example.androidwidgetlibrary.sortlistview.PinyinComparator;
import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.Collections;
import java.util.HashMap;

/**
 * 外部联系人：点击选中/取消
 */
public class SelectContackExternalFragment extends SelectBaseFragment {

	private MemberList_adapter mAdapter;

	public static SelectContackExternalFragment newInstance() {
		return new SelectContackExternalFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.memberselect_list_layout, null);
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		// The adapter gets the same members list object, so adding to members and calling
		// notifyDataSetChanged is enough to show new rows.
		mAdapter = new MemberList_adapter(getActivity(), members, true);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SortModel member = mAdapter.getItem(position);
				// The selection lives on the model, so it survives row reuse and is what
				// getSelectDatas reads.
				member.setSelected(!member.getIsSelected());
				mAdapter.notifyDataSetChanged();
			}
		});

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("type", 0);
		load(rootView, "https://www.attendance-app.example/api/out_contact/get_contacts", params, R.string.network_unconnected,
				new OnData() {

					@Override
					public void onData(String data) {
						for (NewContact contact : NewContact.json2List(data)) {
							SortModel member = new SortModel();
							member.setMember_id(String.valueOf(contact.getMember_id()));
							member.setMember_name(contact.getMember_name());
							member.setAvatar(contact.getAvatar());
							// The company name fills the department slot, so it shows under the
							// contact's name.
							member.setDepartment_name(contact.getCompany_name());
							member.setFullSpell(CharacterParser.getInstance().getSelling(contact.getMember_name()).toUpperCase());
							// The sort letter is the first letter of the upper-case full spell, or
							// "#" otherwise: a spell starting "ZHANG" gives "Z", and one starting
							// with a digit gives "#".
							member.setSortLetters(member.getFullSpell().matches("[A-Z].*") ? member.getFullSpell().substring(0, 1) : "#");
							members.add(member);
						}
						// Sorting after every row is added keeps each letter group together, which
						// the adapter's header logic needs.
						Collections.sort(members, new PinyinComparator());
						mAdapter.notifyDataSetChanged();
					}
				});
		return rootView;
	}
}
