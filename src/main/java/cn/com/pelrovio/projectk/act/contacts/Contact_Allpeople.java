/*
 * Lists all company members alphabetically, with search filtering and a letter side bar, and opens
 * a member's profile on tap. onCreateView builds the views and adapter, then loads members: a
 * cached response is used when present, otherwise the member search is requested over the network.
 * Either way, paseJsonStr turns the JSON into models with pinyin spellings, caches a successful
 * response, assigns sort letters, sorts the list and refreshes the adapter. Search text rebuilds a
 * filtered list through filterData.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseFragActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.sortlistview.CharacterParser;
import com.example.androidwidgetlibrary.sortlistview.ClearEditText;
import com.example.androidwidgetlibrary.sortlistview.GB2Alpha;
import com.example.androidwidgetlibrary.sortlistview.PinyinComparator;
import com.example.androidwidgetlibrary.sortlistview.SideBar;
import com.example.androidwidgetlibrary.sortlistview.SortModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 全部成员
 * 
 */
@SuppressLint("ValidFragment")
public class Contact_Allpeople extends Fragment {
	View mainView;
	Activity act;
	AQuery mAQuery;
	ListView mSortListView;
	ClearEditText mClearEditText;
	SideBar sideBar;
	TextView dialog;
	private Contact_Allpeople_adapter mAdapter;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;
	/**
	 * Shared with the adapter from construction; parsing appends to it in place, so the adapter
	 * shows new rows after notifyDataSetChanged.
	 */
	private ArrayList<SortModel> members = new ArrayList<SortModel>();

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		act = getActivity();
		mainView = inflater.inflate(R.layout.contact_allpeople, container, false);
		mAQuery = new AQuery(act);

		mSortListView = (ListView) mainView.findViewById(R.id.micro_chat_memberlist);
		sideBar = (SideBar) mainView.findViewById(R.id.sidrbar);
		dialog = (TextView) mainView.findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		// Cleared before the adapter is built so a recreated view does not repeat members from an
		// earlier load; parsing then appends to this same list.
		members.clear();
		mAdapter = new Contact_Allpeople_adapter(act, members);
		mSortListView.setAdapter(mAdapter);

		mClearEditText = (ClearEditText) mainView.findViewById(R.id.filter_edit);

		loadData();

		initListener();

		return mainView;
	}

	private void initListener() {
		mainView.findViewById(R.id.contacts_group_back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				((BaseFragActivity) getActivity()).showSlidmenuMenu();
			}
		});

		// This list has no header view, so the clicked position indexes the adapter directly. The
		// member id is passed as a string to the hosting ContactsAct.
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long arg3) {

				((ContactsAct) getActivity()).starttoPersonInfo("" + ((SortModel) mSortListView.getAdapter().getItem(position)).getMember_id());
			}
		});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					// Positions map one to one here, with no header offset.
					mSortListView.setSelection(position);
				}

			}
		});

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 * 
	 * @param filterStr
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();

		if (TextUtils.isEmpty(filterStr)) {
			// Empty text reuses members itself, so the sort below reorders the master list in
			// place.
			filterDateList = members;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : members) {
				String name = sortModel.getMember_name();
				String fillSpell = sortModel.getFullSpell();
				String firstSpell = sortModel.getFirstSpell();
				if (name.indexOf(filterStr.toString()) != -1 || fillSpell.startsWith(filterStr.toUpperCase())
						|| firstSpell.startsWith(filterStr.toUpperCase())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, pinyinComparator);
		mAdapter.updateListView(filterDateList);
	}

	/**
	 * 为ListView填充数据
	 */
	private List<SortModel> filledData(List<SortModel> members) {

		for (int i = 0; i < members.size(); i++) {
			SortModel sortModel = members.get(i);

			// Example: a full spelling "LISI" gives "L", and anything not starting with A to Z
			// gets "#".
			String sortString = members.get(i).getFullSpell().substring(0, 1).toUpperCase();

			// 正则表达式，判断首字母是否是英文字母
			if (sortString.matches("[A-Z]")) {
				sortModel.setSortLetters(sortString.toUpperCase());
			} else {
				sortModel.setSortLetters("#");
			}
		}
		// Returns the same list it was given, which keeps the cast in paseJsonStr pointing at the
		// adapter's list.
		return members;
	}

	/** loaddata **/
	private void loadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(act));

		// A cached response skips the network entirely; only a cache miss triggers the search
		// request.
		String json_str = Cakecontrol.getMemberscake(act, 0);
		if (json_str != null) {
			mainView.findViewById(R.id.micro_chat_memberlist_).setVisibility(View.GONE);
			paseJsonStr(json_str);
		} else {
			mAQuery.ajax("https://www.attendance-app.example/api/member/search", params, String.class, new AjaxCallback<String>() {
				@Override
				public void callback(String url, String json_str, AjaxStatus status) {
					mainView.findViewById(R.id.micro_chat_memberlist_).setVisibility(View.GONE);
					// A null body is handled like a failed status.
					if (status.getCode() == 200 && json_str != null) {
						paseJsonStr(json_str);
					} else {
						Toast.makeText(act, R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	private void paseJsonStr(String json_str) {
		try {
			JSONObject jsonObject = new JSONObject(json_str);
			Log.i("SEARTECH_PERSON", json_str + "");
			if (jsonObject.getInt("code") == 0) {
				// Only responses with code 0 are stored, so an error response is not written to
				// the cache; a response read from the cache is written back here as well.
				Cakecontrol.setMembersCake(act, json_str, 0);
				JSONArray membersJsonArr = jsonObject.getJSONArray("data");
				// An empty data array returns before the adapter is notified, leaving the list
				// empty even though the response is already cached.
				if (membersJsonArr == null || membersJsonArr.length() == 0)
					return;
				for (int i = 0; i < membersJsonArr.length(); i++) {
					SortModel member = new SortModel();
					JSONObject memberJson = membersJsonArr.getJSONObject(i);
					// getInt and getString throw JSONException when a key is missing. The catch
					// below then stops parsing, and members added so far stay in the list without
					// a refresh.
					int id = memberJson.getInt("member_id");
					String name = memberJson.getString("member_name");
					String avatar = memberJson.getString("avatar");
					String department = memberJson.getString("department_name");
					member.setMember_name(name);
					member.setMember_id(id + "");
					member.setAvatar(avatar);
					member.setMobile(memberJson.getString("mobile"));
					member.setDepartment_name(department);
					member.setGroup_name(memberJson.getString("position_name"));

					// 汉字转换成拼音
					member.setFirstSpell(GB2Alpha.getInstance().String2Alpha(member.getMember_name()).toUpperCase());
					member.setFullSpell(characterParser.getSelling(member.getMember_name()).toUpperCase());
					members.add(member);
				}
				// 填充数据
				members = (ArrayList<SortModel>) filledData(members);
				// Sorted with the library's pinyin comparator after sort letters are set, then the
				// adapter redraws from the same list.
				Collections.sort(members, pinyinComparator);
				mAdapter.notifyDataSetChanged();
			} else {
				ShowServiceMessage.Show(act, jsonObject.getString("code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
