/*
 * Renders change records as a vertical timeline, one row per String[] whose index 0 goes in the
 * date field and index 1 is the start of a period. A row's period ends at the next row's index 1,
 * or at 至今 for the last row. The connector line is hidden above the first row and below the last,
 * so it joins only neighbouring rows.
 */
package cn.com.pelrovio.projectk.act.person.personelmanager;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.util.ViewHolderUtils;

import java.util.List;

public class PersonelPositionChangeAdapter extends BaseAdapter {
	private Context			mContext;
	/**
	 * The owning fragment holds this same list, appends to it and then calls notifyDataSetChanged;
	 * the adapter never copies it.
	 */
	private List<String[]>	listDatas;

	public PersonelPositionChangeAdapter(Context context, List<String[]> listDatas) {
		mContext = context;
		this.listDatas = listDatas;
	}

	@Override
	public int getCount() {
		return listDatas.size();
	}

	@Override
	public String[] getItem(int i) {
		return listDatas.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View convertview, ViewGroup viewGroup) {
		if (null == convertview) {
			// Rows are recycled, so every setting below is applied on each call, not only when a
			// row is first inflated.
			convertview = LayoutInflater.from(mContext).inflate(R.layout.main_schedule_list_item, null);
		}

		ImageView circle = ViewHolderUtils.get(convertview, R.id.circle);
		View topLine = ViewHolderUtils.get(convertview, R.id.top_line);
		View bottomLine = ViewHolderUtils.get(convertview, R.id.bottom_line);
		TextView txtDate = ViewHolderUtils.get(convertview, R.id.date);
		TextView txtTitle = ViewHolderUtils.get(convertview, R.id.title);

		circle.setImageResource(R.drawable.circle_hollow);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) txtDate.getLayoutParams();
		lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
		// The date column is sized to its own text, with a 20 pixel gap before the title.
		lp.rightMargin = 20;
		
		txtDate.setTextColor(Color.parseColor("#333333"));
		txtTitle.setTextColor(mContext.getResources().getColor(R.color.gray));

		String[] strs = getItem(i);
		txtDate.setText(strs[0]);

		// Example: rows {"x","d1"},{"y","d2"} give titles "d1  ~  d2" and "d2  ~  至今".
		if (i == getCount() - 1)
			txtTitle.setText(strs[1] + "  ~  " + "至今");
		else
			txtTitle.setText(strs[1] + "  ~  " + getItem(i + 1)[1]);
		
		// 判断只有一条数据的情况
		if (getCount() <= 1) {
			topLine.setVisibility(View.INVISIBLE);
			bottomLine.setVisibility(View.INVISIBLE);
		}

		if (i == 0) {
			topLine.setVisibility(View.INVISIBLE);
		} else {
			topLine.setVisibility(View.VISIBLE);
		}

		if (i == getCount() - 1) {
			bottomLine.setVisibility(View.INVISIBLE);
		} else {
			bottomLine.setVisibility(View.VISIBLE);
		}

		return convertview;
	}

}
