/*
 * Lists all members sorted by pinyin, with a letter side bar, a search box and single or multiple
 * selection. Data comes from a local cache when one exists, otherwise from a server request
 * carrying the login token. In either case paseJsonStr fills the inherited members list, caches
 * the raw JSON, sorts the list and refreshes the adapter. In multi choice a tap toggles a
 * selection flag that the host activity collects later; in single choice a tap returns that member
 * and closes the host.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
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

public class AllPeopleFragment extends SelectBaseFragment {

	private ListView mSortListView;
	private MemberList_adapter mAdapter;
	private SideBar sideBar;
	private TextView dialog;
	private ClearEditText mClearEditText;
	private View mRootView;
	private AQuery mAQuery;
	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	/**
	 * 根据拼音来排列ListView里面的数据类
	 */
	private PinyinComparator pinyinComparator;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.all_people_layout, null);
		return mRootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Order matters. The views and pinyin helpers must exist before initData, because loadData
		// may parse cached JSON at once, and that uses characterParser and mAdapter. Listeners
		// come last because they use the adapter.
		initVariable();
		initView();
		initData();
		initListener();
	}

	private void initData() {
		// The adapter shares the members list, so in-place changes show after
		// notifyDataSetChanged. The mode comes from the host activity, so this fragment must be
		// hosted in ActMemberSelect.
		mAdapter = new MemberList_adapter(getActivity(), members,((ActMemberSelect)getActivity()).mIsMutilChoice);
		mSortListView.setAdapter(mAdapter);
		loadData();
	}

	private void initListener() {
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// In multi choice only the model's selected flag flips; nothing is returned until
				// the host's confirm button.
				if (((ActMemberSelect)getActivity()).mIsMutilChoice) {
					SortModel sortModel = mAdapter
							.getItem(position);
					sortModel.setSelected(!sortModel.getIsSelected());
					mAdapter.notifyDataSetChanged();
				} else {
					SortModel sortModel = mAdapter
							.getItem(position);
					Intent intent = new Intent();
					intent.putExtra("member", sortModel);
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}
			}
		});

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {
				// Uses the first char of the touched letter; -1 means no member is in that
				// section, and the list stays where it is.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1) {
					mSortListView.setSelection(position);
				}
			}
		});

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void initView() {
		mSortListView = (ListView) mRootView
				.findViewById(R.id.micro_chat_memberlist);
		sideBar = (SideBar) mRootView.findViewById(R.id.sidrbar);
		dialog = (TextView) mRootView.findViewById(R.id.dialog);
		mClearEditText = (ClearEditText) mRootView.findViewById(R.id.filter_edit);
		sideBar.setTextView(dialog);
	}

	private void initVariable() {
		mAQuery = new AQuery(getActivity());
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		// An empty query shows the whole members list, which is then sorted in place; otherwise a
		// new list collects the matches.
		if (TextUtils.isEmpty(filterStr)) {
			filterDateList = members;
		} else {
			filterDateList.clear();
			for (SortModel sortModel : members) {
				String name = sortModel.getMember_name();
				String fillSpell = sortModel.getFullSpell();
				String firstSpell = sortModel.getFirstSpell();
				// A member matches when the query occurs anywhere in the name, or when the
				// uppercased query starts either spelling; e.g. "zs" becomes "ZS" and matches a
				// first spell of "ZS".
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

	private void loadData() {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token",
				Login_util.getInstance().getToken(getActivity()));
		// Cache slot 0 holds the member list. A hit skips the network and hides the loading view
		// at once.
		String json_str=Cakecontrol.getMemberscake(getActivity(), 0);
		if(json_str!=null){
			mRootView.findViewById(R.id.micro_chat_memberlist_).setVisibility(
					View.GONE);
			paseJsonStr(json_str);
		}else{
			mAQuery.ajax("https://www.checkin.example/api/member/search", params, String.class,
					new AjaxCallback<String>() {
						@Override
						public void callback(String url, String json_str,
								AjaxStatus status) {
							// The loading view is hidden whatever the result; only HTTP 200 with a
							// body is parsed.
							mRootView.findViewById(R.id.micro_chat_memberlist_)
									.setVisibility(View.GONE);
							if (status.getCode() == 200 && json_str != null) {
								paseJsonStr(json_str);
							} else {
								Toast.makeText(getActivity(), R.string.toast_public_connecterror,
										Toast.LENGTH_SHORT).show();
							}
						}
					});	
		}
			
	}

	private void paseJsonStr(String json_str) {
		try {
			JSONObject jsonObject = new JSONObject(json_str);
			// Success is code 0 here, while the version check uses 1. Other codes go to
			// ShowServiceMessage. The raw string is cached before the array is read.
			if (jsonObject.getInt("code") == 0) {
				Cakecontrol.setMembersCake(getActivity(), json_str, 0);
				JSONArray membersJsonArr = jsonObject.getJSONArray("data");
				// Empty data returns before the adapter is notified.
				if (membersJsonArr == null || membersJsonArr.length() == 0) {
					return;
				}
				for (int i = 0; i < membersJsonArr.length(); i++) {
					SortModel member = new SortModel();
					JSONObject memberJson = membersJsonArr.getJSONObject(i);
					int id = memberJson.getInt("member_id");
					String name = memberJson.getString("member_name");
					String avatar =memberJson.getString("avatar");
					String department=memberJson.getString("department_name");
					
					member.setMember_name(name);
					member.setMember_id(id + "");
					member.setAvatar(avatar);
					member.setDepartment_name(department);
					
					// Both spellings are uppercased, so filterData's uppercased query matches
					// regardless of case.
					member.setFirstSpell(GB2Alpha.getInstance().String2Alpha(member.getMember_name()).toUpperCase());
					member.setFullSpell(characterParser.getSelling(
							member.getMember_name()).toUpperCase());
					// The section letter is the first letter of the full spelling when it is A–Z,
					// else "#": a full spell of "LI" gives "L", and one starting with a digit
					// gives "#".
					String sortString = member.getFullSpell().substring(0, 1).toUpperCase();
					if (sortString.matches("[A-Z]")) {
						member.setSortLetters(sortString.toUpperCase());
					} else {
						member.setSortLetters("#");
					}
					// Added to the existing members; the whole list is then sorted once after the
					// loop.
					members.add(member);
				}
				Collections.sort(members, pinyinComparator);
				mAdapter.notifyDataSetChanged();
			} else {
				ShowServiceMessage.Show(getActivity(),
						jsonObject.getString("code"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Factory used by ActMemberSelect; the flag is stored in the fragment's argument bundle under
	 * "isMultiChoice".
	 */
	public static AllPeopleFragment newInstance(boolean isMutilChoice) {
		AllPeopleFragment fragment = new AllPeopleFragment();
		Bundle args = new Bundle();
		args.putBoolean("isMultiChoice", isMutilChoice);
		fragment.setArguments(args);
		return fragment;
	}

}
