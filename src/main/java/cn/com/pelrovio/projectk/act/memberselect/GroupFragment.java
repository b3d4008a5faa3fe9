/*
 * Lists the groups as a multiple-choice list and returns the members of every checked group as the
 * selection. mNames and mGroupMembers are parallel lists filled together from the reply, so index
 * i holds both a group's name and its members. The checked state is kept by the ListView itself,
 * and getSelectDatas reads it back by position.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Person;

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
		// Multiple-choice mode makes the ListView track checked rows itself, which
		// getCheckedItemPositions below relies on.
		mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, mNames);
		mListView.setAdapter(adapter);

		load(rootView, "https://www.attendance-app.example/api/group/search", new HashMap<String, Object>(),
				R.string.toast_public_connecterror, new OnData() {

					@Override
					public void onData(String data) throws JSONException {
						// Each group object must have group_name and members. The members value is
						// read as a string and parsed by Gson into a list of Person. A missing key
						// throws JSONException, which load catches, leaving in the lists the
						// groups parsed so far.
						JSONArray groups = new JSONArray(data);
						for (int i = 0; i < groups.length(); i++) {
							JSONObject group = groups.getJSONObject(i);
							mNames.add(group.getString("group_name"));
							mGroupMembers.add(new Gson().<List<Person>> fromJson(group.getString("members"), new TypeToken<List<Person>>() {
							}.getType()));
						}
						adapter.notifyDataSetChanged();
					}
				});
		return rootView;
	}

	@Override
	public Collection<SortModel> getSelectDatas() {
		HashSet<SortModel> selected = new HashSet<SortModel>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
		for (int i = 0; i < mNames.size(); i++) {
			// SparseBooleanArray.get returns false for positions that were never touched, so those
			// groups count as not selected.
			if (checked.get(i)) {
				for (Person person : mGroupMembers.get(i)) {
					selected.add(toMember(person));
				}
			}
		}
		return selected;
	}
}
