/*
 * Lets the user pick members from a list that is read from a local cache or, when no cache exists,
 * fetched from the server. Each name is converted to an uppercase first-letter spell and a full
 * spell. These drive the section letter, the pinyin sort, the sidebar jump and the search filter.
 * In multi-choice mode, taps toggle a selected flag, and the right header button returns every
 * selected member as "selectMembers". Otherwise a tap returns that single member as "member".
 * onCreate must build the AQuery and the adapter before loadData, because cached data is parsed
 * immediately.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.memberselect.Cakecontrol;
import cn.com.pelrovio.projectk.act.memberselect.MemberList_adapter;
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
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberListActivity extends Activity implements View.OnClickListener
{

	private ListView mSortListView;
	private SideBar sideBar;
	private TextView dialog;
	private MemberList_adapter mAdapter;
	private ClearEditText mClearEditText;
	private CharacterParser characterParser;
	private PinyinComparator pinyinComparator;
	private ImageButton mBtnLeft;
	private ImageButton mBtnRight;
	private TextView mTxtTitle;
	private boolean isMutilChoice = true;
	/**
	 * paseJsonStr fills this list in place. It is the same list handed to the adapter in initView,
	 * and notifyDataSetChanged is called after parsing.
	 */
	private ArrayList<SortModel> members = new ArrayList<SortModel>();
	/**
	 * Keeps its contents across calls to getSelectDatas.
	 */
	private HashSet<SortModel> mSelectMembers = new HashSet<SortModel>(); 
	private AQuery mAQuery;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.member_list_layout);
		initVariable();
		initView();
		loadData();
		initListener();
	}

	private void initView()
	{
		mBtnLeft = (ImageButton) findViewById(R.id.title_left);
		mBtnRight = (ImageButton) findViewById(R.id.title_right);
		mTxtTitle = (TextView) findViewById(R.id.title_text);
		mSortListView = (ListView) findViewById(R.id.micro_chat_memberlist);
		sideBar = (SideBar) findViewById(R.id.sidrbar);
		dialog = (TextView) findViewById(R.id.dialog);
		sideBar.setTextView(dialog);
		characterParser = CharacterParser.getInstance();
		pinyinComparator = new PinyinComparator();
		mAdapter = new MemberList_adapter(this, members,isMutilChoice);
		mSortListView.setAdapter(mAdapter);
		mClearEditText = (ClearEditText) findViewById(R.id.filter_edit);
		mTxtTitle.setText("人员列表");
	}

	private void initVariable()
	{
		mAQuery = new AQuery(this);
	}

	private void initListener()
	{
		mBtnLeft.setOnClickListener(this);
		mBtnRight.setOnClickListener(this);
		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int position, long arg3)
			{
				// isMutilChoice starts true and this class never changes it, so taps toggle the
				// member's selected flag and redraw the list.
				if (isMutilChoice)
				{
					SortModel sortModel = mAdapter.getItem(position);
					sortModel.setSelected(!sortModel.getIsSelected());
					mAdapter.notifyDataSetChanged();
				} else
				{
					SortModel sortModel = mAdapter.getItem(position);
					Intent intent= new Intent();
					intent.putExtra("member", sortModel);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}

			}
		});
		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener()
		{
			@Override
			public void onTouchingLetterChanged(String s)
			{
				// The touched sidebar letter maps to the first row of that section. A result of -1
				// means no member has that letter, and the list does not move.
				int position = mAdapter.getPositionForSection(s.charAt(0));
				if (position != -1)
				{
					mSortListView.setSelection(position);
				}
			}
		});
		mClearEditText.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

	}

	/**
	 * Example: typing "zs" keeps a member whose name contains "zs", or whose full spell or first
	 * spell begins with "ZS". The name test is case-sensitive, while the spell tests use the
	 * uppercased filter.
	 */
	private void filterData(String filterStr)
	{
		List<SortModel> filterDateList = new ArrayList<SortModel>();
		// An empty filter reuses members itself, so the sort below reorders the source list in
		// place.
		if (TextUtils.isEmpty(filterStr))
		{
			filterDateList = members;
		} else
		{
			filterDateList.clear();
			for (SortModel sortModel : members)
			{
				String name = sortModel.getMember_name();
				String fillSpell = sortModel.getFullSpell();
				String firstSpell = sortModel.getFirstSpell();
				if (name.indexOf(filterStr.toString()) != -1 || fillSpell.startsWith(filterStr.toUpperCase())|| firstSpell.startsWith(filterStr.toUpperCase()))
				{
					filterDateList.add(sortModel);
				}
			}
		}
		Collections.sort(filterDateList, pinyinComparator);
		mAdapter.updateListView(filterDateList);
	}

	private List<SortModel> filledData(List<SortModel> members)
	{
		for (int i = 0; i < members.size(); i++)
		{
			SortModel sortModel = members.get(i);
			// The section letter is the first character of the uppercased full spell, or "#" when
			// that character is not A–Z. An empty full spell makes substring throw.
			String sortString = members.get(i).getFullSpell().substring(0, 1).toUpperCase();
			if (sortString.matches("[A-Z]"))
			{
				sortModel.setSortLetters(sortString.toUpperCase());
			} else
			{
				sortModel.setSortLetters("#");
			}
		}
		return members;
	}

	private void loadData()
	{
        HashMap<String, Object> params = new HashMap<String, Object>();
		String token = Login_util.getInstance().getToken(this);
		params.put("token",token);
		// 读缓存
   	 	String json_str=Cakecontrol.getMemberscake(this,0);
   	 	// When getMemberscake returns a cached string, no request is sent at all.
   	 	if (json_str!=null) {
   	 		findViewById(R.id.micro_chat_memberlist_).setVisibility(View.GONE);
   	 		paseJsonStr(json_str);
		}else {
			mAQuery.ajax("https://www.app-server.example/api/member/search", params, String.class, new AjaxCallback<String>()
			{
				@Override
				public void callback(String url, String json_str, AjaxStatus status)
				{
					// The view with id micro_chat_memberlist_ is hidden whether or not the request
					// succeeded. A failure shows the connection-error toast and leaves the list
					// empty.
					findViewById(R.id.micro_chat_memberlist_).setVisibility(View.GONE);
					if (status.getCode() == 200 && json_str != null)
					{
						paseJsonStr(json_str);
					} else
					{
						Toast.makeText(MemberListActivity.this, R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					}
				}

			});
		}
		
	}

	private void paseJsonStr(String json_str)
	{
		try
		{
			JSONObject jsonObject = new JSONObject(json_str);
			Log.i("SEARTECH_PERSON", json_str);
			if (jsonObject.getInt("code") == 0)
			{
				// 写入缓存
				Cakecontrol.setMembersCake(this, json_str, 0);
				JSONArray membersJsonArr = jsonObject.getJSONArray("data");

				if (membersJsonArr != null && membersJsonArr.length() != 0)
				{
					for (int i = 0; i < membersJsonArr.length(); i++)
					{
						SortModel member = new SortModel();
						JSONObject memberJson = membersJsonArr.getJSONObject(i);
						// getInt and getString throw when a key is missing. The catch then stops
						// parsing, which keeps the members added so far but leaves them unsorted
						// and the adapter not notified.
						int id = memberJson.getInt("member_id");
						String name = memberJson.getString("member_name");
						String avatar = memberJson.getString("avatar");
						String department = memberJson.getString("department_name");
						member.setMember_name(name);
						member.setMember_id(id + "");
						member.setAvatar(avatar);
						member.setDepartment_name(department);
						// 汉字转换成拼音
						member.setFirstSpell(GB2Alpha.getInstance().String2Alpha(member.getMember_name()).toUpperCase());
						member.setFullSpell(characterParser.getSelling(member.getMember_name()).toUpperCase());
						members.add(member);
					}
					// filledData returns the same list it was given, so members still refers to
					// the same object after this assignment.
					members = (ArrayList<SortModel>) filledData(members);
					// 根据a-z进行排序源数据
					Collections.sort(members, pinyinComparator);
					mAdapter.notifyDataSetChanged();
				}
			} else
			{
				ShowServiceMessage.Show(this, jsonObject.getString("code"));
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	public HashSet<SortModel> getSelectDatas()
	{
		// Only adds flagged members to the set. Nothing is removed from it here.
		for (SortModel bean : members)
		{
			if (bean.getIsSelected())
			{
				mSelectMembers.add(bean);
			}
		}
		return mSelectMembers;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.title_left:
			finish();
			break;
		case R.id.title_right:
			Intent intent= new Intent();
			// The selection is copied into a new HashSet, which is Serializable, so it can travel
			// as the "selectMembers" extra.
			HashSet<SortModel> hashDatas = new HashSet<SortModel>();
			hashDatas.addAll(getSelectDatas());
			intent.putExtra("selectMembers", hashDatas);
			setResult(Activity.RESULT_OK, intent);
			finish();
			break;

		default:
			break;
		}

	}
}
