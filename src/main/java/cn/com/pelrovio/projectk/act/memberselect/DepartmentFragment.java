/*
 * Shows the department tree as a flat list that expands and collapses in place, and turns checked
 * departments into selected members. mDeparts holds the loaded tree roots and mRows holds the rows
 * now visible. Both share the same DepartBean objects, so a check made through a row is seen when
 * getSelectDatas walks the tree. Loading goes through SelectBaseFragment.load, which adds the
 * roots once the reply arrives.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

/**
 * 部门：点击展开/收起下级部门，选中部门即选中其（及下级部门的）成员
 */
public class DepartmentFragment extends SelectBaseFragment {

	/**
	 * The tree roots from the server; getSelectDatas walks these, not mRows.
	 */
	private List<DepartBean> mDeparts = new ArrayList<DepartBean>();
	/**
	 * The rows on screen, in display order: an expanded node is followed directly by its visible
	 * descendants.
	 */
	private List<DepartBean> mRows = new ArrayList<DepartBean>();
	private AdpMemb_Department mAdapter;

	public static DepartmentFragment newInstance() {
		return new DepartmentFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = inflater.inflate(R.layout.memberselect_list_layout, null);
		ListView listView = (ListView) rootView.findViewById(R.id.listview);
		mAdapter = new AdpMemb_Department(getActivity(), mRows);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DepartBean bean = mRows.get(position);
				// A leaf department has nothing to expand, so a tap on it changes nothing.
				if (bean.getChilds() == null || bean.getChilds().isEmpty()) {
					return;
				}
				bean.isExpanbled = !bean.isExpanbled;
				if (bean.isExpanbled) {
					// Only the direct children are inserted. They show collapsed again after a
					// re-expand because the collapse step below clears the flag of every row it
					// removes.
					mRows.addAll(position + 1, bean.getChilds());
				} else {
					// Removes every following row that is deeper than this one. For example,
					// collapsing a level-1 row removes the level-2 and level-3 rows under it and
					// stops at the next row of level 1 or less.
					while (position + 1 < mRows.size() && mRows.get(position + 1).getDeep_level() > bean.getDeep_level()) {
						mRows.remove(position + 1).isExpanbled = false;
					}
				}
				mAdapter.notifyDataSetChanged();
			}
		});

		load(rootView, "https://www.attendance-app.example/api/department/search", new HashMap<String, Object>(),
				R.string.toast_public_connecterror, new OnData() {

					@Override
					public void onData(String data) {
						mDeparts = new Gson().fromJson(data, new TypeToken<List<DepartBean>>() {
						}.getType());
						// The roots become the first visible rows; their children appear only when
						// a root is expanded.
						mRows.addAll(mDeparts);
						mAdapter.notifyDataSetChanged();
					}
				});
		return rootView;
	}

	@Override
	public Collection<SortModel> getSelectDatas() {
		HashSet<SortModel> selected = new HashSet<SortModel>();
		addChecked(mDeparts, selected);
		return selected;
	}

	/**
	 * Walks the whole tree depth first. A checked department adds its own members, and the
	 * recursion still visits its children, whose members are added too when they are also checked.
	 * Each member added is a new SortModel made by toMember.
	 */
	private void addChecked(List<DepartBean> departs, HashSet<SortModel> selected) {
		if (departs == null) {
			return;
		}
		for (DepartBean depart : departs) {
			if (depart.isChecked && depart.getMembers() != null) {
				for (Person person : depart.getMembers()) {
					selected.add(toMember(person));
				}
			}
			addChecked(depart.getChilds(), selected);
		}
	}
}
