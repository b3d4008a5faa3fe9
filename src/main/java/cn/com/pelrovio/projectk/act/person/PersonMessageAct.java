/*
 * Runs a one-to-one private message chat with the member whose id comes in the intent. mDatas
 * holds the messages oldest first. getData fills it from the server ten at a time, send and resend
 * push local messages through post, and refresh decides which rows show a time before redrawing.
 * Each message has a send status: 0 once the server accepted it, 1 while posting and -1 after a
 * failed post. A reload of the newest page keeps every row whose status is not 0, and a broadcast
 * receiver reloads that page when the same member sends a message.
 */
package cn.com.pelrovio.projectk.act.person;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Chat_bean;
import cn.com.pelrovio.projectk.domain.Member_id_info;
import cn.com.pelrovio.projectk.domain.PmNotification;
import cn.com.pelrovio.projectk.domain.Privateletterbean;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.service.PmPushReceiver;
import cn.com.pelrovio.projectk.util.DateTools;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import hirondelle.date4j.DateTime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 与一位成员的私信对话: 下拉加载更早的消息, 上拉或收到对方私信时刷新最新消息
 */
public class PersonMessageAct extends BaseActivity implements PM_Adapter.ResendCallBack {
	/** 表情数, 对应图片 b0..b23 */
	private static final int FACE_COUNT = 24;
	PullToRefreshListView mListView;
	PM_Adapter mAdapter;
	/**
	 * The messages in display order, oldest at index 0. The adapter shows this same list, so
	 * adapter positions are indices here.
	 */
	List<Privateletterbean> mDatas = new ArrayList<Privateletterbean>();
	AQuery aq;
	/**
	 * The other member's id, used both as the request target and to filter incoming notifications.
	 */
	String mMemberId;
	PmPushReceiver mReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.person_message);
		super.onCreate(savedInstanceState);
		aq = new AQuery(this);
		mMemberId = getIntent().getStringExtra("Member_id");
		setTitle(getIntent().getStringExtra("menber_name"));
		final String phone = getIntent().getStringExtra("phone");
		// The call button is added only when a phone number came with the intent, and it opens the
		// dialler rather than placing the call.
		if (phone != null && !phone.equals("")) {
			setRightButtonListener(R.drawable.person_message_call, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
				}
			});
		}
		mListView = (PullToRefreshListView) findViewById(R.id.person_message_listview);
		mAdapter = new PM_Adapter(this, mDatas, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Pulling down asks for messages older than the oldest row, by its pm_id. When
				// there are no rows, or the oldest row has no pm_id because it was never sent, it
				// falls back to "" and reloads the newest page.
				getData(mDatas.isEmpty() || mDatas.get(0).getPm_id() == null ? "" : mDatas.get(0).getPm_id());
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				getData("");
			}
		});
		GridView faces = (GridView) findViewById(R.id.person_message_faces);
		faces.setAdapter(new FaceAdapter());
		faces.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Face n in the grid is sent as a path built from n + 1 padded to three digits, so
				// position 0 sends face/qq/001.gif.
				send(new Chat_bean(4, String.format("face/qq/%03d.gif", position + 1), null));
			}
		});
		mReceiver = new PmPushReceiver();
		mReceiver.setReceiveCallBack(new PmPushReceiver.ReceiveCallBack() {
			@Override
			public void onReceiveCallBack(PmNotification pmNotification) {
				// Messages from other members are ignored, so only this conversation reloads.
				if (mMemberId.equals(pmNotification.getFrom_member_id())) {
					getData("");
				}
			}
		});
		registerReceiver(mReceiver, new IntentFilter("cn.com.pelrovio.projectk.service.PmPushReceiver"));
		getData("");
	}

	@Override
	protected void onDestroy() {
		// This must match the registerReceiver in onCreate, or the receiver outlives the activity.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	public void onclick(View v) {
		switch (v.getId()) {
		case R.id.person_message_send:
			String text = aq.id(R.id.person_message_input).getText().toString();
			// Blank or whitespace-only input is not sent, and the input box is cleared only when a
			// message is sent.
			if (!text.trim().equals("")) {
				aq.id(R.id.person_message_input).text("");
				send(new Chat_bean(2, null, text));
			}
			break;
		case R.id.person_message_face_btn:
			View faces = findViewById(R.id.person_message_faces);
			faces.setVisibility(faces.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
			break;
		default:
			break;
		}
	}

	/**
	 * @param min_id "" 取最新一页, 否则取比它更早的一页
	 */
	private void getData(final String min_id) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("member_id", mMemberId);
		// Each page holds up to ten messages.
		params.put("n", "10");
		params.put("min_id", min_id);
		aq.ajax("https://www.app-server.example/api/pm/lists", params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object_str, AjaxStatus status) {
				// The refresh indicator stops on every reply, including failures.
				mListView.onRefreshComplete();
				if (object_str == null) {
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}
				try {
					// Every U+FEFF byte order mark character is removed from the reply before it
					// is parsed.
					JSONObject jobj = new JSONObject(object_str.replace("\uFEFF", ""));
					if (jobj.getInt("code") != 0) {
						ShowServiceMessage.Show(getActivity(), jobj.getString("code"));
						return;
					}
					// 服务器按时间倒序返回
					List<Privateletterbean> list = new Gson().fromJson(jobj.getString("data"),
							new TypeToken<List<Privateletterbean>>() {
							}.getType());
					// 最新一页替换已发出的消息, 未发出的留在最后
					List<Privateletterbean> unsent = new ArrayList<Privateletterbean>();
					// For the newest page, rows still posting (1) or failed (-1) are set aside and
					// put back after the fresh messages. Rows already sent are replaced by the
					// server's copy.
					if (min_id.equals("")) {
						for (Privateletterbean bean : mDatas) {
							if (bean.getSend_status() != 0) {
								unsent.add(bean);
							}
						}
						mDatas.clear();
					} else if (list.isEmpty()) {
						Toast.makeText(getActivity(), "没有更多数据!", Toast.LENGTH_SHORT).show();
					}
					// Inserting each message at index 0 turns the server's newest-first order into
					// oldest-first, and puts an older page above the rows already shown: server
					// order c, b, a becomes a, b, c.
					for (Privateletterbean bean : list) {
						mDatas.add(0, bean);
					}
					mDatas.addAll(unsent);
					// Only the newest page scrolls to the bottom; an older page leaves the view
					// near the top.
					PersonMessageAct.this.refresh(min_id.equals(""));
				} catch (JsonSyntaxException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private void send(Chat_bean chat) {
		Privateletterbean bean = new Privateletterbean();
		Map<String, Object> me = new HashMap<String, Object>();
		me.put("member_id", GlobalVar.UserInfo.member_id);
		me.put("avatar", GlobalVar.UserInfo.avatar);
		Gson gson = new Gson();
		// The map goes to JSON and back so that Gson builds a Member_id_info with only the member
		// id and avatar set.
		bean.setSender_member_id_info(gson.fromJson(gson.toJson(me), Member_id_info.class));
		bean.setContent("<KK" + gson.toJson(chat) + "KK>");
		// A local timestamp is used until post replaces it with the server's send_date.
		bean.setSend_date(DateTools.getCurrentDateTime());
		// New messages go at the end, after any rows still posting or failed.
		mDatas.add(bean);
		post(bean);
	}

	@Override
	public void resend(int position) {
		// The same bean is reused, so a retry updates the row in place instead of adding a new
		// one.
		post(mDatas.get(position));
	}

	private void post(final Privateletterbean bean) {
		// The message is marked as posting and shown at once, before the request returns.
		bean.setSend_status(1);
		refresh(true);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(this));
		params.put("source", "3");
		params.put("to_member_id", mMemberId);
		params.put("content", bean.getContent());
		aq.ajax("https://www.app-server.example/api/pm/send", params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object_str, AjaxStatus status) {
				// The status is set to failed first, so a missing body, a non-zero code or a parse
				// error all leave the row failed. Only a good reply sets it to 0, with the
				// server's id and date.
				bean.setSend_status(-1);
				if (object_str != null) {
					try {
						JSONObject jobj = new JSONObject(object_str.replace("\uFEFF", ""));
						if (jobj.getInt("code") == 0) {
							JSONObject data = jobj.getJSONObject("data");
							bean.setPm_id(data.getString("pm_id"));
							bean.setSend_date(data.getString("send_date"));
							bean.setSend_status(0);
						} else {
							ShowServiceMessage.Show(getActivity(), jobj.getString("code"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// refresh(false) is used so a reply does not jump the list back to the bottom.
				PersonMessageAct.this.refresh(false);
			}
		});
	}

	/**
	 * 与上一条相隔 5 分钟以上的消息显示发送时间
	 */
	private void refresh(boolean toBottom) {
		DateTime last = null;
		// Each row is compared only with the row before it, not with the last row that showed a
		// time. So messages sent four minutes apart, one after another, show only the first row's
		// time.
		for (Privateletterbean bean : mDatas) {
			DateTime time = new DateTime(bean.getSend_date());
			bean.setIsshow(last == null || last.numSecondsFrom(time) > 300);
			last = time;
		}
		mAdapter.notifyDataSetChanged();
		if (toBottom && !mDatas.isEmpty()) {
			// Selecting index size scrolls to the end of the list.
			mListView.getRefreshableView().setSelection(mDatas.size());
		}
	}

	/**
	 * A grid of FACE_COUNT face images, whose item and id are both just the position.
	 */
	private class FaceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return FACE_COUNT;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView face = convertView == null ? new ImageView(getActivity()) : (ImageView) convertView;
			// The image is looked up by drawable name at run time, so position p shows drawable
			// "b" + p, while a click on it sends the gif numbered p + 1.
			face.setImageResource(getResources().getIdentifier("b" + position, "drawable", getPackageName()));
			return face;
		}
	}
}
