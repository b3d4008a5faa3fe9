/*
 * Shows the user's external contacts in an alphabetically grouped list, with a search box, a
 * letter side bar and a header row that opens the new-friends screen. Once the view exists, setup
 * runs in a fixed order: helpers, then views, then the adapter and network load, then listeners.
 * The load fetches contacts, derives first-letter and full pinyin spellings plus a sort letter for
 * each name, sorts them and copies them into the list the adapter shares. Typing in the search box
 * builds a filtered, sorted list and hands it to the adapter.
 */
package cn.com.pelrovio.projectk.act.contacts;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import cn.com.pelrovio.projectk.BaseFragActivity;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class ContactExternalFragment extends Fragment {

	private final String TAG = "ContactExternal";
	private final boolean DEBUG = true;

	private View mRootView;
	private View mProgressView;
	private View mListViewWrapper;
	private AQuery mAQuery;

	private ListView mSortListView;
	private ClearEditText mClearEditText;
	private SideBar mSideBar;
	private TextView mDialog;
	private ContactExternalAdapter mAdapter;

	private View mNewFriend;

	private CharacterParser characterParser;
	/**
	 * The list first handed to the adapter; loadData refills it in place so the adapter sees new
	 * rows without receiving a new list.
	 */
	private List<NewContact> mContacts = new ArrayList<NewContact>();
	private PinyinComparator pinyinComparator;

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {

		mRootView = pInflater.inflate(R.layout.contact_external_layout, null);

		return mRootView;
	}

	@Override
	public void onViewCreated(View pView, Bundle pSavedInstanceState) {

		super.onViewCreated(pView, pSavedInstanceState);

		// Order matters: loadData, called from initData, uses mAQuery and characterParser set
		// here. initData needs the list view found by initView, and initListener registers on
		// views and uses the adapter created before it.
		initVariable();

		initView();

		initData();

		initListener();
	}

	private void initListener() {

		mRootView.findViewById(R.id.head_left).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pV) {

				((BaseFragActivity) getActivity()).showSlidmenuMenu();
			}
		});

		mRootView.findViewById(R.id.head_right).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pV) {

				Intent intent = new Intent(getActivity(), PhoneContactActivity.class);

				startActivity(intent);
			}
		});

		mSortListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> pArg0, View pArg1, int pPosition, long pArg3) {

				// The list has a header view, so list positions are shifted by one
				Intent intent = new Intent(getActivity(), ExternalContactDetailsActivity.class);
				intent.putExtra("new_contact", mAdapter.getItem(pPosition - 1));
				startActivity(intent);
			}
		});

		mSideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {

			@Override
			public void onTouchingLetterChanged(String s) {

				// A letter that no contact has gives -1, and the list stays where it is.
				int position = mAdapter.getPositionForSection(s.charAt(0));

				if (position != -1) {

					// + 1 for the header view
					mSortListView.setSelection(position + 1);
				}
			}
		});

		mClearEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		mNewFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View pV) {

				Intent intent = new Intent(getActivity(), NewFriendsActivity.class);

				startActivity(intent);
			}
		});
	}

	private void initData() {

		mAdapter = new ContactExternalAdapter(getActivity(), mContacts);

		mSortListView.setAdapter(mAdapter);

		loadData();
	}

	private void loadData() {

		HashMap<String, Object> params = new HashMap<String, Object>();

		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("type", 0);

		mAQuery.ajax("https://www.attendance-app.example/api/out_contact/get_contacts", params, String.class, new AjaxCallback<String>() {

			@Override
			public void callback(String pUrl, String pResponse, AjaxStatus pStatus) {

				super.callback(pUrl, pResponse, pStatus);

				// The spinner is hidden on every response, whether the request succeeded or not.
				mProgressView.setVisibility(View.GONE);

				// The HTTP status is checked first. A JSON "code" of 0 then marks server-side
				// success, and any other code is shown through ShowServiceMessage.
				if (pStatus.getCode() == 200) {

					try {

						JSONObject jsonObject = new JSONObject(pResponse);

						if (jsonObject.getInt("code") == 0) {

							List<NewContact> contacts = NewContact.json2List(jsonObject.getString("data"));

							for (NewContact newContact : contacts) {

								// 汉字转换成拼音
								newContact.setFirstSpell(GB2Alpha.getInstance().String2Alpha(newContact.getMember_name()).toUpperCase());
								newContact.setFullSpell(characterParser.getSelling(newContact.getMember_name()).toUpperCase());

								// Example: a full spelling "ZHANGSAN" gives "Z", while a spelling
								// that starts with a digit or symbol gets "#". An empty spelling
								// throws here; the catch below swallows it and leaves the list
								// unchanged.
								String sortString = newContact.getFullSpell().substring(0, 1).toUpperCase();

								if (sortString.matches("[A-Z]")) {

									newContact.setSortLetters(sortString.toUpperCase());

								} else {

									newContact.setSortLetters("#");
								}
							}

							// 根据a-z进行排序源数据

							Collections.sort(contacts, new Comparator<NewContact>() {

								@Override
								public int compare(NewContact pLhs, NewContact pRhs) {

									if (pLhs.getSortLetters().equals(pRhs.getSortLetters())) {

										return 0;

									} else if (pLhs.getSortLetters().equals("@")
											|| pRhs.getSortLetters().equals("#")) {

										return 1;

									} else if (pLhs.getSortLetters().equals("#")
											|| pRhs.getSortLetters().equals("@")) {

										return -1;

									} else {

										return pLhs.getSortLetters().compareTo(pRhs.getSortLetters());
									}
								}
							});

							// Cleared and refilled rather than reassigned, because the adapter
							// holds this same list object.
							mContacts.clear();
							mContacts.addAll(contacts);

							mAdapter.notifyDataSetChanged();

							// The list wrapper becomes visible only after a successful load.
							mListViewWrapper.setVisibility(View.VISIBLE);

						} else {

							ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
						}

					} catch (Exception e) {

						e.printStackTrace();

						mProgressView.setVisibility(View.GONE);
					}

				} else {

					Toast.makeText(getActivity(), R.string.network_unconnected, Toast.LENGTH_LONG).show();
				}
			}

		});
	}

	private void initVariable() {

		mAQuery = new AQuery(getActivity());

		// 实例化汉字转拼音类
		characterParser = CharacterParser.getInstance();

		pinyinComparator = new PinyinComparator();
	}

	private void initView() {

		mProgressView = mRootView.findViewById(R.id.progress_wrapper);

		// Header row that opens the new-friends screen. As a header it takes list position 0,
		// which is why click and side-bar positions are offset by one.
		mNewFriend = getActivity().getLayoutInflater().inflate(R.layout.contact_exteranl_headview, null);

		mListViewWrapper = mRootView.findViewById(R.id.listview_wrapper);

		mClearEditText = (ClearEditText) mRootView.findViewById(R.id.filter_edit);

		mSideBar = (SideBar) mRootView.findViewById(R.id.sidebar);

		mDialog = (TextView) mRootView.findViewById(R.id.dialog);

		mSortListView = (ListView) mRootView.findViewById(R.id.listview);
		// The header is added before initData sets the adapter, which older ListView versions
		// require.
		mSortListView.addHeaderView(mNewFriend);
		mSideBar.setTextView(mDialog);
	}

	private void filterData(String filterStr) {
		List<NewContact> filterDateList = new ArrayList<NewContact>();

		// Empty text restores the full list: the mContacts object itself is sorted and handed back
		// to the adapter.
		if (TextUtils.isEmpty(filterStr)) {

			filterDateList = mContacts;

		} else {

			filterDateList.clear();

			for (NewContact sortModel : mContacts) {

				String name = sortModel.getMember_name();
				String fillSpell = sortModel.getFullSpell();
				String firstSpell = sortModel.getFirstSpell();
				// A contact matches if the typed text appears anywhere in the name, or if the
				// uppercased text starts its full or first-letter spelling; for example, "zhang"
				// matches a full spelling "ZHANGSAN".
				if (name.indexOf(filterStr.toString()) != -1
						|| fillSpell.startsWith(filterStr.toUpperCase())
						|| firstSpell.startsWith(filterStr.toUpperCase())) {

					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		Collections.sort(filterDateList, new Comparator<NewContact>() {

			@Override
			public int compare(NewContact pLhs, NewContact pRhs) {

				if (pLhs.getSortLetters().equals(pRhs.getSortLetters())) {

					return 0;

				} else if (pLhs.getSortLetters().equals("@")
						|| pRhs.getSortLetters().equals("#")) {

					return 1;

				} else if (pLhs.getSortLetters().equals("#")
						|| pRhs.getSortLetters().equals("@")) {

					return -1;

				} else {

					return pLhs.getSortLetters().compareTo(pRhs.getSortLetters());
				}
			}
		});

		// The adapter then points at the filtered list, so its rows and section lookups cover only
		// the matches.
		mAdapter.updateListView(filterDateList);
	}
}
