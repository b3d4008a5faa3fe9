/*
 * List adapter for home-page message rows. Each Newsbean becomes a row with a coloured app label,
 * an unread marker, the message text and a relative or dated send time. getView reuses convertView
 * when given and fills it fresh from the bean at that position.
 */
package cn.com.pelrovio.projectk.act.main;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.gl.AppMessageID2Str;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.DateTools;

import hirondelle.date4j.DateTime;

import java.util.List;

import org.json.JSONException;

public class HomePageAdapter extends BaseAdapter {

	List<Newsbean> listDatas;
	Activity act;

	public HomePageAdapter(List<Newsbean> listDatas, Activity act) {
		super();
		this.listDatas = listDatas;
		this.act = act;
	}

	@Override
	public int getCount() {
		return listDatas.size();
	}

	@Override
	public Newsbean getItem(int position) {
		return listDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(act).inflate(R.layout.main_home_item, null);
		}
		Newsbean bean = getItem(position);
		String content = bean.getContent();
		int AppID = bean.getApp_id();
		int subID = bean.getType_id();
		String message = "";
		try {
			// The message is built from the bean's original app id; the remapping below runs
			// afterwards and is written back to the bean, so it persists for later calls.
			message = AppMessageID2Str.getMessage(AppID, subID, content);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Sub-types 15, 16 and 26 map to app ids 1000, 997 and 998 for the label lookups.
		if (subID == 15) {
			bean.setApp_id(1000);
		}else if (subID == 16) {
			bean.setApp_id(997);
		}else if(subID == 16){
			bean.setApp_id(997);
		}else if (subID == 26) {
			bean.setApp_id(998);
		}

		TextView time = (TextView) convertView.findViewById(R.id.home_item_txt_date);
		TextView type = (TextView) convertView.findViewById(R.id.home_item_txt_type);
		TextView title = (TextView) convertView.findViewById(R.id.home_item_txt_content);

		type.setVisibility(View.VISIBLE);
		// Any NullPointerException from the name or colour lookup hides the label rather than
		// failing the row.
		try {
			type.setText(GlobalVar.APPNAMES.get(bean.getApp_id()));
			type.setBackgroundColor(GlobalVar.APPCOLORS.get(bean.getApp_id()));
		} catch (NullPointerException e) {
			type.setVisibility(View.INVISIBLE);
		}

		// Status 0 shows the prompt marker; any other status hides it.
		if (bean.getStatus() == 0) {
			convertView.findViewById(R.id.home_item_img_prompt).setVisibility(View.VISIBLE);
		} else {
			convertView.findViewById(R.id.home_item_img_prompt).setVisibility(View.GONE);
		}

		// A null or empty message falls back to the fixed notice telling the user to check the web
		// side.
		if (message == null || message.equals("")) {
			title.setText("未开发应用消息提醒，请到网页端查看");
		} else {
			title.setText(message);
		}
		/** 设置消息时间 **/
		DateTime now = new DateTime(DateTools.getCurrentDateTime());
		DateTime sendDate = new DateTime(bean.getSend_time());
		// Relative times apply only within the same year when the send day is 0 to 2 days before
		// today; for example, today as day 100 and a send day of 98 shows 前天 with the hour and
		// minute. On the same day, the row shows minutes ago when the hour matches (14:25 now
		// against 14:10 sent gives 15分钟前); otherwise it shows the hour difference.
		if (now.getYear().equals(sendDate.getYear()) && now.getDayOfYear() - sendDate.getDayOfYear() < 3
				&& now.getDayOfYear() >= sendDate.getDayOfYear()) {
			if (now.getDayOfYear() - sendDate.getDayOfYear() == 2) {
				time.setText("前天" + " " + sendDate.getHour() + ":" + sendDate.getMinute());
			} else if (now.getDayOfYear() - sendDate.getDayOfYear() == 1) {
				time.setText("昨天" + " " + sendDate.getHour() + ":" + sendDate.getMinute());
			} else if (now.getDayOfYear() - sendDate.getDayOfYear() == 0) {
				if (now.getHour() == sendDate.getHour()) {
					time.setText((now.getMinute() - sendDate.getMinute()) + "分钟前");
				} else {
					time.setText((now.getHour() - sendDate.getHour()) + "小时前");
				}
			}
		} else {
			// Otherwise shows send_time up to its first space, which requires send_time to contain
			// a space.
			time.setText(bean.getSend_time().substring(0, bean.getSend_time().indexOf(" ")));
		}
		return convertView;
	}

}
