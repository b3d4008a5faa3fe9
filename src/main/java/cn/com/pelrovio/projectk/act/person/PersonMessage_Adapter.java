/*
 * Renders each conversation row: the other party's avatar and name, the last message text, an
 * unread badge and a relative time of the last message. It reads the same List<Msg> the activity
 * holds, so changes the activity makes to that list show on the next notifyDataSetChanged. Rows
 * reuse inflated views through a viewHodler kept in the view's tag.
 */
package cn.com.pelrovio.projectk.act.person;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Member_id_info;
import cn.com.pelrovio.projectk.domain.Msg;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.DateTools;

import com.androidquery.AQuery;
import com.example.androidwidgetlibrary.face.MyTextViewEx;

import hirondelle.date4j.DateTime;

import java.util.List;

public class PersonMessage_Adapter extends BaseAdapter
{
	List<Msg> listDatas = null;
	Context context;
	AQuery aq;

	public PersonMessage_Adapter(List<Msg> listDatas, Context context)
	{
		this.listDatas = listDatas;
		this.context = context;
		aq = new AQuery(context);
	}

	@Override
	public int getCount()
	{
		return listDatas == null ? 0 : listDatas.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself, not the Msg; callers index the list directly.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// An empty list yields a null view; getCount returns 0 then, so this should not be
		// reached.
		if (!listDatas.isEmpty() && listDatas.size() >= 0)
		{
			Msg bean = listDatas.get(position);
			// 显示对方的信息
			Member_id_info info = bean.getSender_member_id_info();
			// Shows the other party: the sender unless the sender is the current user, in which
			// case the receiver.
			if(info.getMember_id()==Integer.valueOf(GlobalVar.UserInfo.member_id)){
				info=bean.getReceiver_member_id_info();
			}
			viewHodler vh = null;
			if (convertView == null)
			{
				convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.person_message_list_item, null);
				vh = new viewHodler();
				vh.user_icon = (ImageView) convertView.findViewById(R.id.imageicon);
				vh.time_text = (TextView) convertView.findViewById(R.id.time_content);
				vh.content = (MyTextViewEx) convertView.findViewById(R.id.content);
				vh.username = (TextView) convertView.findViewById(R.id.username);
				vh.content_unreadNum = (TextView) convertView.findViewById(R.id.content_unreadnums);
				convertView.setTag(vh);
			}
			else
			{
				vh = (viewHodler) convertView.getTag();
			}
			String avator = info.getAvatar();
			// Relative avatar paths get the server prefix; null is passed on, so the default
			// avatar drawable is shown.
			if (avator != null && !avator.startsWith("http"))
			{
				avator = "http://www.app-server.example/" + info.getAvatar();
			}
			aq.id(vh.user_icon).image(avator, false, true, 0, R.drawable.user_default_avator);
			// Rewrites the custom tags into balanced HTML before parsing, e.g. "<KKabcKK>" becomes
			// "<KK>abc</KK>" (the first replace yields "<KKabc</KK>", and the second does not
			// touch "</KK>"); the plain text of the parsed result is handed to insertGif.
			String content = bean.getContent().replace("KK>", "</KK>").replace("<KK", "<KK>");
			Spanned sp = Html.fromHtml(content, null, new CustomTagHandler());
			vh.content.insertGif(sp.toString());
			vh.username.setText(info.getMember_name());
			// The badge shows only for a non-null count other than "0", so clearing the count to
			// "0" in the activity hides it.
			if (bean.getUnread_total_num() != null && !bean.getUnread_total_num().equals("0"))
			{
				vh.content_unreadNum.setText(bean.getUnread_total_num() + "");
				vh.content_unreadNum.setVisibility(View.VISIBLE);
			}
			else
			{
				vh.content_unreadNum.setVisibility(View.GONE);
			}
			
			String datestr=bean.getLast_send_date();
			
			DateTime dateTime=new DateTime(DateTools.getCurrentDateTime());
			DateTime lastSendDate=new DateTime(datestr);
			// Dates from another year, or more than two days back, show only the text before the
			// first space of last_send_date; day differences are compared by day of year only.
			if(!dateTime.getYear().equals(lastSendDate.getYear())||dateTime.getDayOfYear()-lastSendDate.getDayOfYear()>2){
				vh.time_text.setText(datestr.substring(0,datestr.indexOf(" ")));
			}else{
				
				 if(dateTime.getDayOfYear()-lastSendDate.getDayOfYear()==2){
						vh.time_text.setText("前天" +" "+ lastSendDate.getHour()+":"+lastSendDate.getMinute());
				}else if(dateTime.getDayOfYear()-lastSendDate.getDayOfYear()==1){
					vh.time_text.setText("昨天" +" "+ lastSendDate.getHour()+":"+lastSendDate.getMinute());
				}else if(dateTime.getDayOfYear()-lastSendDate.getDayOfYear()==0){
					// On the same day, the same hour gives minutes ago (now 14:05, sent 14:00
					// gives 5) and otherwise the hour difference (now 15:02, sent 14:50 gives 1).
					if(dateTime.getHour()==lastSendDate.getHour()){
						vh.time_text.setText((dateTime.getMinute()-lastSendDate.getMinute())+"分钟前");
					}else{
						vh.time_text.setText((dateTime.getHour()-lastSendDate.getHour())+"小时前");
					}
				}
			}
				
		
			return convertView;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Holds a row's child views so recycled rows skip repeated findViewById calls.
	 */
	class viewHodler
	{
		ImageView user_icon;
		TextView username;
		TextView time_text;
		MyTextViewEx content;
		TextView content_unreadNum;
	}
}
