/*
 * Shows departments as a flat list with tree-like indentation, an expand arrow and a check box on
 * each row. Checking a row spreads its state to its direct children. Unchecking is refused while
 * the parent department is checked. All state lives in the shared DepartBean list, and the adapter
 * redraws from it after each change.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;

import com.androidquery.AQuery;

import java.util.List;

public class AdpMemb_Department extends BaseAdapter {

	List<DepartBean> listdatas;
	Context context;

	public AdpMemb_Department(Context context, List<DepartBean> listdatas) {
		this.context = context;
		this.listdatas = listdatas;
	}

	@Override
	public int getCount() {
		return listdatas.size();
	}

	@Override
	public Object getItem(int arg0) {
		return listdatas.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(final int index, View view, ViewGroup arg2) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.memberselect_department_item, null);
		}
		AQuery aq = new AQuery(view);
		DepartBean bean = listdatas.get(index);
		List<DepartBean> childs = bean.getChilds();
		if (childs == null || childs.size() == 0) {
			// INVISIBLE rather than GONE keeps the arrow's space, so rows without children stay
			// aligned.
			aq.id(R.id.menberselect_depart_title_array).visibility(View.INVISIBLE);
		} else {
			aq.id(R.id.menberselect_depart_title_array).visibility(View.VISIBLE);
			if (bean.isExpanbled) {
				aq.id(R.id.menberselect_depart_title_array).image(
						R.drawable.daojiao);
			} else {
				aq.id(R.id.menberselect_depart_title_array).image(
						R.drawable.youjiao);
			}
		}

		RelativeLayout lay = (RelativeLayout) aq.id(
				R.id.menberselect_depart_title_layout).getView();
		// Indents 5 px for each level below the first: level 1 gets 0 and level 3 gets 10.
		lay.setPadding((bean.getDeep_level() - 1) * 5, 0, 0, 0);

		final CheckBox checkbox = aq.id(
				R.id.menberselect_depart_title_checkbox).getCheckBox();
		// The listener is set again on each getView because views are recycled; index is the row
		// the view now shows.
		checkbox.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DepartBean Currentbean = listdatas.get(index);
				// 上级部门已选中时不允许取消下级部门
				if (Currentbean.isChecked()) {
					for (DepartBean bean : listdatas) {
						if (Currentbean.getDepartment_pid() == bean
								.getDepartment_id() && bean.isChecked) {
							Toast.makeText(context, "请先取消上级部门选中状态！",
									Toast.LENGTH_SHORT).show();
							AdpMemb_Department.this.notifyDataSetChanged();
							return;
						}
					}
				}
				listdatas.get(index).setChecked(
						!listdatas.get(index).isChecked());
				// Only direct children follow the new state; grandchildren are not updated here.
				if (listdatas.get(index).getChilds() != null) {
					for (DepartBean bean_sub : listdatas.get(index).getChilds()) {
						bean_sub.setChecked(listdatas.get(index).isChecked());
					}
				}
				AdpMemb_Department.this.notifyDataSetChanged();
			}
		});
		// Applied after the listener is set; setChecked does not fire an OnClickListener.
		checkbox.setChecked(listdatas.get(index).isChecked());
		aq.id(R.id.menberselect_depart_title_txt).text(
				bean.getDepartment_name());

		return view;
	}

}
