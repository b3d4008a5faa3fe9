package cn.com.pelrovio.projectk.act.memberselect;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Person;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.sortlistview.SortModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 群组：选中群组即选中其成员
 */
public class GroupFragment extends SelectBaseFragment {

	private ArrayList<String> mNames = new ArrayList<String>();
	private ArrayList<List<Person>> mGroupMembers = new ArrayList<List<Person>>();
	private ListView mListView;

	public static GroupFragment newInstance() {
		return new GroupFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.memberselect_list_layout, null);
		mListView = (ListView) rootView.findViewById(R.id.listview);
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mNames);
		mListView.setAdapter(adapter);

		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		new AQuery(getActivity()).ajax("http://www.attendance-app.example/api/group/search", params, String.class,
				new AjaxCallback<String>() {

					@Override
					public void callback(String url, String json, AjaxStatus status) {
						rootView.findViewById(R.id.progress).setVisibility(View.GONE);
						if (status.getCode() != 200 || json == null) {
							Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
							return;
						}
						try {
							JSONObject jsonObject = new JSONObject(json);
							if (jsonObject.getInt("code") == 0) {
								JSONArray groups = jsonObject.getJSONArray("data");
								for (int i = 0; i < groups.length(); i++) {
									JSONObject group = groups.getJSONObject(i);
									mNames.add(group.getString("group_name"));
									mGroupMembers.add(new Gson().<List<Person>> fromJson(group.getString("members"), new TypeToken<List<Person>>() {
									}.getType()));
								}
								adapter.notifyDataSetChanged();
							} else {
								ShowServiceMessage.Show(getActivity(), jsonObject.getString("code"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
		return rootView;
	}

	@Override
	public Collection<SortModel> getSelectDatas() {
		HashSet<SortModel> selected = new HashSet<SortModel>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < mNames.size(); i++) {
			if (checked.get(i)) {
				for (Person person : mGroupMembers.get(i)) {
					selected.add(toMember(person));
				}
			}
		}
		return selected;
	}
}
