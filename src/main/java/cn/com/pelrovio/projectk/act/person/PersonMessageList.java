/*
 * Shows the current user's private-message conversations in a pull-to-refresh list, pages them
 * from the server ten at a time, and lets the user open, start or delete a conversation. The list
 * is first loaded by setRefreshing in initwight, which triggers the pull-down handler and getData
 * with both times empty. getData replaces or extends the shared listDatas and builds
 * PersonMessage_Adapter over that same list object, so local edits such as clearing unread counts
 * or removing a row show after notifyDataSetChanged. Deletion removes the row locally first, then
 * calls the server, and reports the outcome through handler_delete.
 */
package cn.com.pelrovio.projectk.act.person;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.memberselect.ActMemberSelect;
import cn.com.pelrovio.projectk.domain.Msg;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.example.androidwidgetlibrary.sortlistview.SortModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonMessageList extends BaseActivity
{
	PullToRefreshListView list_view;
	PersonMessage_Adapter adapter;
	List<Msg> listDatas;
	AQuery aq;
	/**
	 * Request code used to match the member picker's result in onActivityResult.
	 */
	private final int writeMessage=100;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person_message_list);
		initwight();
	}

	public void onclick(View v)
	{
		switch (v.getId())
		{
		case R.id.public_back:
			this.finish();
			break;
		// Starts a new conversation: the member picker returns the chosen member and
		// onActivityResult opens the message screen for them.
		case R.id.importation_btn:
			Intent intent=new Intent();
			intent.setClass(this, ActMemberSelect.class);
			startActivityForResult(intent, writeMessage);
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==RESULT_OK&&requestCode==writeMessage){
			// The picker is expected to return a SortModel under the "member" extra; "phone" is
			// sent empty because the model supplies no mobile number here.
			SortModel model=(SortModel) data.getSerializableExtra("member");
			Intent in=new Intent(this,PersonMessageAct.class);
			in.putExtra("menber_name",model.getMember_name());
			in.putExtra("Member_id",model.getMember_id()+"");
			in.putExtra("phone","");
			if(model.getAvatar()!=null){
				in.putExtra("sender_avatar", model.getAvatar());
			}
			startActivity(in);
		}
	}
	
	
	/**
	 * Wires click, long-click and refresh listeners, then starts a refresh, which performs the
	 * first load.
	 */
	public void initwight()
	{
		aq = new AQuery(this);
		list_view = (PullToRefreshListView) findViewById(R.id.listview);
		list_view.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(PersonMessageList.this, PersonMessageAct.class);
				// List positions count the pull-to-refresh header row, so one is subtracted to
				// index listDatas.
				Msg msg=listDatas.get(position-1) ;
				
				intent.putExtra("relation_id", msg.getRelation_id());
				
				// Opens the conversation with the other party: if the current user is the
				// receiver, the sender's details are passed, otherwise the receiver's.
				if(msg.getReceiver_member_id_info().getMember_id()==Integer.valueOf(GlobalVar.UserInfo.member_id)){
					
					intent.putExtra("phone", msg.getSender_member_id_info().getMobile());
					intent.putExtra("menber_name", msg.getSender_member_id_info().getMember_name());
					intent.putExtra("Member_id",msg.getSender_member_id_info().getMember_id()+"");
					if(msg.getSender_member_id_info().getAvatar()!=null){
						intent.putExtra("sender_avatar", msg.getSender_member_id_info().getAvatar());
					}
				}else{
					intent.putExtra("phone", msg.getReceiver_member_id_info().getMobile());
					intent.putExtra("menber_name", msg.getReceiver_member_id_info().getMember_name());
					intent.putExtra("Member_id",msg.getReceiver_member_id_info().getMember_id()+"");
					if(msg.getReceiver_member_id_info().getAvatar()!=null){
						intent.putExtra("sender_avatar", msg.getReceiver_member_id_info().getAvatar());
					}
				}
				
				startActivity(intent);
				// 将条目的未读去掉
				listDatas.get(position-1).setUnread_total_num("0");
				adapter.notifyDataSetChanged();
			}
		});
		list_view.getRefreshableView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The long-click listener sits on the inner list view, whose positions also
				// include the header, hence the same offset of one.
				setDialog(position - 1, listDatas.get(position - 1));
				return true;
			}
		});
		list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2()
		{

			@Override
			public void onPullDownToRefresh(PullToRefreshBase refreshView)
			{
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Both times empty means a full reload that replaces listDatas.
				getData("", "");
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase refreshView)
			{
				if (listDatas != null)
				{
					if (listDatas.size() > 0)
					{
						// Passes the last item's send time as min_time, which getData treats as
						// loading more, appending older entries.
						getData("", listDatas.get(listDatas.size() - 1).getLast_send_time() + "");
					}
				}
			}
		});
		list_view.setAdapter(null);;
		list_view.setRefreshing();
	}
	/**
	 * Asks the server to delete every message of the conversation with this relation_id; the
	 * response body is not parsed, so any non-null reply counts as success (message 1) and a null
	 * reply as a connection error (message 4).
	 */
	public void deleteAll(Msg bean){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("relation_id", bean.getRelation_id());
		aq.ajax("https://www.app-server.example/api/pm/delete_all", params, String.class, new AjaxCallback<String>()
		{
			@Override
			public void callback(String url, String object_str, AjaxStatus status)
			{
				if (object_str == null)
				{
					handler_delete.sendEmptyMessage(4);
				}
				else
				{
					handler_delete.sendEmptyMessage(1);
				}
			}
		});
	}
	/**
	 * Fetches up to ten conversations; the pair of times selects the mode: both empty replaces the
	 * list, only min_time set appends, only max_time set prepends.
	 */
	public void getData(final String max_time, final String min_time)
	{
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("need_field", "");
		params.put("max_time", max_time);
		params.put("min_time", min_time);	
		params.put("n", "10");
		aq.ajax("https://www.app-server.example/api/pm/mine", params, String.class, new AjaxCallback<String>()
		{
			@Override
			public void callback(String url, String object_str, AjaxStatus status)
			{
				// Refresh state is ended first so the spinner stops whatever the outcome.
				list_view.onRefreshComplete();
				if (object_str == null)
				{
					list_view.setFailureLoadBg(R.drawable.pub_fauseload_icon, "网络加载失败,请尝试刷新!");
					// After a failed load only pull-down stays enabled, so the user can retry from
					// the top.
					list_view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}
				else
				{
					Log.i("=====MessageList_MINE=======", object_str.toString());
					try
					{
						JSONObject jobj = null;
						try {
							jobj=new JSONObject(object_str);		

						} catch (JSONException e) {
							// If the body does not parse, it is parsed again without its first
							// character, to accept a reply with one leading extra character.
							jobj=new JSONObject(object_str.substring(1));
						}
						if (jobj.getInt("code") != 0)
						{
							// A non-zero code is passed to ShowServiceMessage for display and the
							// empty-data view is shown; the list is left unchanged.
							ShowServiceMessage.Show(getActivity(), jobj.getString("code"));
							aq.id(R.id.nodata_wrapper).getView().setVisibility(View.VISIBLE);
						}
						else
						{
							Gson gson = new Gson();
							if (max_time.equals("") && min_time.equals(""))
							{
								listDatas = gson.fromJson(jobj.getString("data"), new TypeToken<List<Msg>>()
								{
								}.getType());
								// Clearing the adapter forces a new one below, bound to the newly
								// parsed list object.
								adapter = null;
							}
							else if (max_time.equals("") && !min_time.equals(""))
							{
								//加载更多
								if (listDatas != null)
								{
									List<Msg> moredata = gson.fromJson(jobj.getString("data"), new TypeToken<List<Msg>>()
									{
									}.getType());
									for (Msg bean : moredata)
									{
										listDatas.add(bean);
									}
								}
							}else if(!max_time.equals("")&&min_time.equals("")){
								//刷新
								if(listDatas!=null){
									List<Msg> moredata= gson.fromJson(jobj.getString("data"), new TypeToken<List<Msg>>()
											{}.getType());
									// Iterates backwards while inserting at index 0 so the new
									// items keep their server order at the top; for new items A, B
									// the list becomes A, B, old items.
									for(int i=moredata.size()-1;i>-1;i--){
										listDatas.add(0,moredata.get(i));
									}
								}
							}
							if (adapter == null)
							{
								adapter = new PersonMessage_Adapter(listDatas, PersonMessageList.this);
								list_view.setAdapter(adapter);

								// An empty first page shows the no-more-data background and
								// disables pull-up, since there is no last item to page from.
								if (listDatas == null || listDatas.size() == 0)
								{
									list_view.setFailureLoadBg(R.drawable.pub_fauseload_icon, "没有更多数据!");
									list_view.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
								}
							}
							else
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	/**
	 * Runs on the main thread so the delete callback's results can show toasts.
	 */
	Handler handler_delete=new Handler(){

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
			case 1:	
				Toast.makeText(getApplicationContext(), "成功", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), "请求服务器失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
	/**
	 * The dialog offers only a delete item, so only item 0 can occur; position must already have
	 * the header offset removed.
	 */
	private void setDialog(final int position,final Msg privateletter)
	{
		CharSequence[] items = { "删除" };
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("编辑").setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if (item == 0)
				{
					dialog.dismiss();
					// The row is removed and redrawn before the server call, so it disappears at
					// once whatever the server replies.
					listDatas.remove(position);
					adapter.notifyDataSetChanged();
					deleteAll(privateletter);
				}
				else if (item == 1)
				{
					dialog.dismiss();
				}
				else if (item == 2)
				{
					dialog.dismiss();
				}
				else
				{
					dialog.dismiss();
				}
			}
		}).create();
		dlg.show();
	}
}
