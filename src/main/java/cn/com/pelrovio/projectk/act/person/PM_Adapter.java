/*
 * Binds each Privateletterbean of a private-message list to one row that holds two layouts: a left
 * one for messages from others and a right one for the user's own, with one shown and the other
 * hidden. A row shows either a thumbnail image or text. Images load through AQuery with a cached
 * placeholder and open in an external viewer on tap. Text has its KK markers rewritten into tags
 * and is run through Html.fromHtml with CustomTagHandler before going to MyTextViewEx.insertGif.
 * Own messages also show send progress or a failure icon, and a confirmed tap on that icon hands
 * the position to the ResendCallBack.
 */
package cn.com.pelrovio.projectk.act.person;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Privateletterbean;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.pubv.dialog.ConfirmAndCancelDialog;

import com.androidquery.AQuery;
import com.example.androidwidgetlibrary.face.MyTextViewEx;

import java.io.File;
import java.util.List;

public class PM_Adapter extends BaseAdapter{

	FragmentActivity context;
	ResendCallBack resendCallBack;
	AQuery aq ;
	/**
	 * Kept by reference and read on every call, so changes to the caller's list appear once the
	 * list is redrawn.
	 */
	List<Privateletterbean> dataslist;
	public PM_Adapter(FragmentActivity context,List<Privateletterbean> dataslist,ResendCallBack resendCallBack) {
		this.context = context;
		aq = new AQuery(context);
		this.dataslist = dataslist;
		this.resendCallBack = resendCallBack;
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
		// Row ids are just positions.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Rows are recycled, so every visibility and listener below is set again on each bind
		// rather than relying on the freshly inflated state.
		if(convertView == null){
			convertView = context.getLayoutInflater().inflate(R.layout.person_message_addapter, null);
		}
		final int index = position;
		ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.person_message_adapter_right_progress);
		ImageView sendFailed = (ImageView)convertView.findViewById(R.id.person_message_adapter_send_failed);
		View sendTimeWrapperView = convertView.findViewById(R.id.person_message_adapter_send_time_wrapper);
		
		TextView sendTime = (TextView)convertView.findViewById(R.id.person_message_adapter_send_time);
		// isIsshow decides per message whether the date header above it is shown.
		if(dataslist.get(position).isIsshow()){//如果要显示发送时间
			sendTimeWrapperView.setVisibility(View.VISIBLE);
			sendTime.setText(dataslist.get(position).getSend_date());
		}else{
			sendTimeWrapperView.setVisibility(View.GONE);
		}
		   
          final Privateletterbean letter = dataslist.get(position);
          // The sender id is compared as a string against the logged-in member id; a mismatch
          // means someone else sent the message, so the left layout is used.
          if(!GlobalVar.UserInfo.member_id.equals(letter.getSender_member_id_info().getMember_id()+"")){
        	  
        	  final MyTextViewEx text = (MyTextViewEx) convertView.findViewById(R.id.private_content_left);
        	  ImageView icon = (ImageView) convertView.findViewById(R.id.privateletter_left_ima);
        	  final ImageView img = (ImageView) convertView.findViewById(R.id.private_content_img_left);
        	  convertView.findViewById(R.id.private_message_left).setVisibility(View.VISIBLE);
        	  
        	  convertView.findViewById(R.id.private_message_right).setVisibility(View.GONE);
      		  String avatorstr = dataslist.get(position).getSender_member_id_info().getAvatar();      	
      		  // Relative avatar paths get the server prefix, while full http URLs and empty values
      		  // are passed as they are; the default avatar is the fallback.
      		  if(avatorstr != null && !avatorstr.equals("") && !avatorstr.startsWith("http")){
      			  avatorstr = "http://www.app-server.example/"+avatorstr; 
      		  }
      		  aq.id(icon).image(avatorstr,false,true,0,R.drawable.user_default_avator);
      		  icon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent personintent = new Intent(context, PersonInfoAct.class);
						personintent.putExtra("isME", false);
						// Reads the sender at click time through index, which this listener
						// captured for this bind.
						personintent.putExtra("UserID", dataslist.get(index).getSender_member_id_info().getMember_id() + "");
						context.startActivity(personintent);
						
					}
				});
      		  
			if (letter.getThumb_img_url() != null && !letter.getThumb_img_url().equals("")) {
				text.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
				String tbUrl = letter.getThumb_img_url();
				if(tbUrl != null && !tbUrl.equals("") && !tbUrl.startsWith("http")){
					tbUrl = "http://www.app-server.example/"+tbUrl;
				}
				final String imagepath = tbUrl;
				Bitmap placeholder = aq.getCachedImage(R.drawable.defalt_bg_small);
				// While AQuery reports that loading should wait, as during a fast scroll, only the
				// placeholder is drawn. Otherwise the thumbnail is fetched with memory and file
				// caching at target width 75.
				if (aq.shouldDelay(position, convertView, parent, tbUrl)) {
					aq.id(img).image(placeholder);// 如果延迟就显示默认的图片
				} else {
					aq.id(img).image(tbUrl, true, true, 75,
							R.drawable.defalt_bg_small, placeholder, 0);
				}
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// makeSharedFile gives a file for the cached image or null; on null the
						// tap does nothing.
						File file = aq.makeSharedFile(imagepath, "android.png");
						if (file != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "image/*");
							context.startActivity(intent);
						}

					}
				});
				
			} else {
				img.setVisibility(View.GONE);
				text.setVisibility(View.VISIBLE);
				// Rewrites the markers into tags: "<KK{…}KK>" first becomes "<KK{…}</KK>" and then
				// "<KK>{…}</KK>", which CustomTagHandler then replaces with the bean's text or
				// image key.
				String repStr = letter.getContent().replace("KK>", "</KK>");
				String repStrlater = repStr.replace("<KK", "<KK>");
				Spanned sp = Html.fromHtml(repStrlater, null, new CustomTagHandler());

				// Only the plain string of the parsed result is passed on to insertGif.
				text.insertGif(sp.toString());
				text.invalidate();
			}
          }else{//自己发送的私信
        	  final MyTextViewEx text = (MyTextViewEx) convertView.findViewById(R.id.private_content_right);
        	  ImageView icon = (ImageView) convertView.findViewById(R.id.privateletter_right_ima);
        	  final ImageView img = (ImageView) convertView.findViewById(R.id.private_content_img_right);
        	  convertView.findViewById(R.id.private_message_left).setVisibility(View.GONE);
        	  convertView.findViewById(R.id.private_message_right).setVisibility(View.VISIBLE);
        	  // Send status -1 means the send failed and shows a retry icon; 1 means it is still
        	  // sending and shows the progress bar; any other value hides both.
        	  switch (dataslist.get(position).getSend_status()) {
        	  case -1:
        		  progressBar.setVisibility(View.GONE);
        		  sendFailed.setVisibility(View.VISIBLE);
        		  sendFailed.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The resend happens only after the user confirms the dialog, and only
						// when a callback was given.
						ConfirmAndCancelDialog dialog = new ConfirmAndCancelDialog("确认重发该消息", new ConfirmAndCancelDialog.PositiveCallBack() {
							
							@Override
							public void positiveOnClick() {
								if(resendCallBack != null){
									resendCallBack.resend(position);
								}
								
							}
						});
						FragmentManager fm =  context.getSupportFragmentManager();
						FragmentTransaction ft = fm.beginTransaction();
						// Shown through the activity's support fragment manager with tag "dialog".
						dialog.show(ft, "dialog");
						
						
					}
				});
        		  break;
        	  case 1:
        		  
        		  sendFailed.setVisibility(View.GONE);
        		  progressBar.setVisibility(View.VISIBLE);
        		  break;
        	  default:
        		  progressBar.setVisibility(View.GONE);
        		  sendFailed.setVisibility(View.GONE);
        		  break;
        	  }
        	  
        	  
        	  
        	  
    		  String avatorstr = dataslist.get(position).getSender_member_id_info().getAvatar();      	
    		  if(avatorstr != null && !avatorstr.equals("") && !avatorstr.startsWith("http")){
    			  avatorstr = "http://www.app-server.example/"+avatorstr; 
    		  }
    		  aq.id(icon).image(avatorstr,false,true,0,R.drawable.user_default_avator);
    		if (letter.getThumb_img_url() != null
					&& !letter.getThumb_img_url().equals("")) {
				

				text.setVisibility(View.GONE);
				img.setVisibility(View.VISIBLE);
				String tbUrl = letter.getThumb_img_url();
				// Paths containing "mnt" or "storage" are not prefixed, so device file paths are
				// passed to AQuery unchanged.
				if(tbUrl != null && !tbUrl.equals("") && !tbUrl.startsWith("http") && !tbUrl.contains("mnt") && !tbUrl.contains("storage") ){
					tbUrl = "http://www.app-server.example/"+tbUrl;
				}
				final String imagepath = tbUrl;
				Bitmap placeholder = aq.getCachedImage(R.drawable.defalt_bg_small);
				if (aq.shouldDelay(position, convertView, parent, tbUrl)) {
					aq.id(img).image(placeholder);// 如果延迟就显示默认的图片
				} else {
					aq.id(img).image(tbUrl, true, true, 75,
							R.drawable.defalt_bg_small, placeholder, 0);
				}
				img.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						File file = aq.makeSharedFile(imagepath, "android.png");
						if (file != null) {
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "image/*");
							context.startActivity(intent);
						}

					}
				});
			} else {
				img.setVisibility(View.GONE);
				text.setVisibility(View.VISIBLE);
				// Same marker rewrite and parsing as on the left side.
				String repStr = dataslist.get(position).getContent().replace("KK>", "</KK>");
				String repStrlater = repStr.replace("<KK", "<KK>");
				Spanned sp = Html.fromHtml(repStrlater, null, new CustomTagHandler());

				text.insertGif(sp.toString());
				text.invalidate();
			}
        	 
        	  
          }
			
			return convertView;
	}
	
	/**
	 * Implemented by the owner of the list; resend receives the row position of the failed
	 * message.
	 */
	interface ResendCallBack{
		public void resend(int position);
	}

}
