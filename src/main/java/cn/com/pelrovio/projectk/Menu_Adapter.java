/*
 * Adapter that draws sliding-menu rows from a SlideMenuBean list held by reference, so changes the
 * owner makes to that list show after notifyDataSetChanged. Each row reuses a Holder stored in its
 * tag, shows text and icon, and shows a message badge unless the count is null or "0". The row at
 * selectedItem is highlighted.
 */
package cn.com.pelrovio.projectk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.SlideMenuBean;

import java.util.List;

public class Menu_Adapter extends BaseAdapter {
	Context context;
	List<SlideMenuBean> dataslist;
	/**
	 * One shared field, reassigned on every getView call, so it only holds the holder of the row
	 * being bound.
	 */
	Holder holder;

	public Menu_Adapter(Context context, List<SlideMenuBean> dataslist) {
		this.context = context;
		this.dataslist = dataslist;
	}

	@Override
	public int getCount() {
		return dataslist.size();
	}

	@Override
	public Object getItem(int position) {

		return dataslist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The context must be an Activity, because the cast is needed to get its layout
			// inflater.
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.contact_menu_addapter, null);
			holder = new Holder();
			holder.textView = (TextView) convertView.findViewById(R.id.contast_left_text);
			holder.imageView = (ImageView) convertView.findViewById(R.id.contast_left_image);
			holder.message = (TextView) convertView.findViewById(R.id.main_menu_addapter_message_num);
			convertView.setTag(holder);

		} else {
			holder = (Holder) convertView.getTag();
		}
		SlideMenuBean contactslistbean = dataslist.get(position);
		if (contactslistbean.isbackgroud)
			convertView.setBackgroundResource(R.drawable.contact_main_item_p);
		else
			convertView.setBackgroundResource(R.drawable.contact_main_item_xml);
		// selectedItem starts at 0, so the first row is highlighted until setSelectedItem is
		// called.
		if (position == selectedItem) {
			convertView.setBackgroundResource(R.drawable.contact_main_item_p);
		} else {
			convertView.setBackgroundResource(R.drawable.contact_main_item_xml);
		}
		holder.textView.setText(contactslistbean.getContent());
		holder.imageView.setImageDrawable(contactslistbean.getDrawable());
		String messageNum = dataslist.get(position).getMessage();
		Log.e("zj", "messageNum " + messageNum);
		// For example, "3" shows a badge reading 3, while null or "0" hides the badge with GONE.
		if (messageNum != null && !contactslistbean.getMessage().equals("0")) {
			holder.message.setVisibility(View.VISIBLE);
			holder.message.setText(contactslistbean.getMessage());
		} else {
			holder.message.setVisibility(View.GONE);
		}

		return convertView;
	}

	class Holder {
		TextView textView;
		ImageView imageView;
		TextView message;
	}

	private int selectedItem;

	/**
	 * Redraws every row so the old highlight is removed and the new one applied.
	 */
	public void setSelectedItem(int selectedItem) {
		this.selectedItem = selectedItem;
		notifyDataSetChanged();
	}

}
