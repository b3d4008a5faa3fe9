package cn.com.pelrovio.projectk.act.init;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 登录名输入框的下拉提示：记住的用户名中以已输入内容开头的（不分大小写）
 */
public class Adp_Login_EditText extends BaseAdapter implements Filterable {
	private Context mContext;
	private ArrayList<String> mNames;
	private List<String> mShown = new ArrayList<String>();

	public Adp_Login_EditText(Context context, ArrayList<String> names) {
		mContext = context;
		mNames = names;
	}

	@Override
	public int getCount() {
		return mShown.size();
	}

	@Override
	public String getItem(int position) {
		return mShown.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.init_login_adp_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.login_adp_name)).setText(getItem(position));
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				String prefix = constraint == null ? "" : constraint.toString().toLowerCase();
				List<String> matched = new ArrayList<String>();
				for (String name : mNames) {
					if (name.toLowerCase().startsWith(prefix)) {
						matched.add(name);
					}
				}
				FilterResults results = new FilterResults();
				results.values = matched;
				results.count = matched.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mShown = (List<String>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
