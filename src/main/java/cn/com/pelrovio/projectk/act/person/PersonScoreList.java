/*
 * Shows a paged ranking of member scores in a pull-to-refresh list and opens a member's profile
 * when a row is tapped. Pulling down calls getRankingScore with an empty offset, which replaces
 * scoreRank; pulling up passes the number of rows already loaded so the next page is appended. The
 * network callback parses the reply, updates scoreRank and posts message 1 to the handler. The
 * handler then creates NoticelistAddapter or refreshes it. The adapter reads scoreRank directly,
 * so scoreRank must be filled before the first message 1 is sent.
 */
package cn.com.pelrovio.projectk.act.person;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.PersonScoreRank;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonScoreList extends BaseActivity{
	ImageView back;
	PullToRefreshListView mListView;
	NoticelistAddapter addapter;
	AQuery aq;
	TextView mTrank,mTscore;
	/**
	 * Holds the current user's score and rank plus the growing list of ranked members; every page
	 * is merged into it.
	 */
	private PersonScoreRank scoreRank;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.person_scorelist);
		super.onCreate(savedInstanceState);
		setTitle(R.string.person_score);
		aq=new AQuery(this);
		mListView=(PullToRefreshListView)findViewById(R.id.person_score_listview);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2() { 
			@Override  
			public void onPullDownToRefresh(PullToRefreshBase refreshView) {   
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),  
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE  
						| DateUtils.FORMAT_ABBREV_ALL);  
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);  
				getRankingScore("");
			}  

			@Override   
			public void onPullUpToRefresh(PullToRefreshBase refreshView) {  
				// Nothing has loaded yet, so there is no row count to use as the next offset.
				if (scoreRank == null || scoreRank.getTop() == null) {
					return;
				}
				// The offset is the number of rows already held: with 10 loaded, it asks for rows
				// starting at 10.
				getRankingScore(scoreRank.getTop().size()+"");
			}  
		});
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The clicked list position is shifted down by one before indexing getTop(). A
				// member id of 0 opens nothing.
				long  menberId=scoreRank.getTop().get(position-1).getMember_id();
				if (menberId!=0) {
					Intent i=new Intent(getActivity(), PersonInfoAct.class);
					// Tapping your own row sends only "isME"; anyone else's row sends their id as
					// a string under "UserID".
					if ((menberId+"").equals(GlobalVar.UserInfo.member_id)) {
						i.putExtra("isME",true);
					}else {
						i.putExtra("UserID",menberId+"");
					}
					startActivity(i);
				}
			}
		});
		// Starts a refresh as soon as the screen opens, which triggers the first full load.
		mListView.setRefreshing();
	}

	/**
	 * An empty offset means a fresh first page, and any other value means append; each request
	 * asks the server for 10 rows.
	 */
	private void getRankingScore(final String offset){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("perpage", "10");
		params.put("offset",offset);
		aq.ajax("https://www.checkin-service.example/api/member/rankingScore",params, String.class, new AjaxCallback<String>() {
			public void callback(String url, String object_str, AjaxStatus status) {
				// Stops the refresh spinner before any branch runs, so it also stops on errors and
				// early returns.
				mListView.onRefreshComplete();
				if (object_str==null) {
					mListView.setFailureLoadBg(R.drawable.pub_connectfailed, "网络加载失败,请尝试刷新!");
					// Limits the list to pull-down only, so the user can retry the first page but
					// cannot page further.
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				}else{
					Log.i("====RANKINGSCORE===", object_str.toString());
					try {
						JSONObject object=null;
						try {
							object=new JSONObject(object_str);
						} catch (JSONException e2) {
							// retry without the first character
							object=new JSONObject(object_str.substring(1));
						}
						// A nonzero code is passed to ShowServiceMessage, and the method returns
						// before scoreRank is touched.
						if (object.getInt("code")!=0) {
							ShowServiceMessage.Show(PersonScoreList.this.getActivity(), object.getString("code"));
							return;
						}
						Gson gson=new Gson();
						// A first page replaces the whole ranking object, including the user's own
						// score and rank.
						if (offset.equals("")) {
							scoreRank=gson.fromJson(object.getString("data"), PersonScoreRank.class);

						}else if (scoreRank!=null&&scoreRank.getTop()!=null) {
							PersonScoreRank modata=gson.fromJson(object.getString("data"), PersonScoreRank.class);
							for (int i = 0; i < modata.getTop().size(); i++) {
								// On a later page only the member rows are added; the user's score
								// and rank keep their values from the first page.
								scoreRank.getTop().add(modata.getTop().get(i));
							}
							// An empty follow-up page just shows a short notice and leaves the
							// list unchanged.
							if (modata.getTop().size()==0) {
								Toast.makeText(getActivity(), "没有更多数据", Toast.LENGTH_SHORT).show();
							}
						}

						// An empty total list shows the no-data background and turns off pull-up.
						if (scoreRank.getTop().size()==0) {
							mListView.setFailureLoadBg(R.drawable.pub_fauseload_icon, "没有更多数据!");
							mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}

						// The adapter is created or refreshed through the handler, so both happen
						// in handleMessage.
						handler.sendEmptyMessage(1);
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {	
			case 1:
				// The adapter is created only once, on the first successful load; later loads only
				// notify it of changes.
				if (addapter == null) {
					addapter = new NoticelistAddapter();
					mListView.setAdapter(addapter);
				} else {
					addapter.notifyDataSetChanged();
				}	
				
				break;
			// Nothing in this class sends message 4.
			case 4:
				Toast.makeText(getApplicationContext(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Reads scoreRank.getTop() live on every call, so any merge into that list shows after
	 * notifyDataSetChanged.
	 */
	class NoticelistAddapter extends BaseAdapter{

		@Override
		public int getCount() {
			return scoreRank.getTop().size();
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
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.person_scorelist_addapter, null);
			}
			PersonScoreRank.Rank bean=scoreRank.getTop().get(position);
			String avator=bean.getAvatar();
			// Relative avatar paths get the service host prepended. Full URLs are kept as they
			// are, and null or empty values fall back to the default avatar.
			if (avator!=null&&!avator.equals("")&&!avator.startsWith("http")) {
				avator="http://www.checkin-service.example/"+bean.getAvatar();
			}
			AQuery aq=new AQuery(convertView);
			// Only row 0 shows the block with the user's own score and rank. Other rows must hide
			// it explicitly, because a recycled row-0 view would otherwise still show it.
			if (position==0) {
				aq.id(R.id.layout).getView().setVisibility(View.VISIBLE);
				aq.id(R.id.image).getView().setVisibility(View.VISIBLE);
				aq.id(R.id.person_score_desc).getTextView().setText(scoreRank.getMyScore());
				aq.id(R.id.person_score_desc1).getTextView().setText(scoreRank.getMyRankingScore());
			}else {
				aq.id(R.id.layout).getView().setVisibility(View.GONE);
				aq.id(R.id.image).getView().setVisibility(View.GONE);
			}
			aq.id(R.id.person_scorelist_image).image(avator,false, true, 0, R.drawable.user_default_avator);
			aq.id(R.id.person_scorelist_name).text(bean.getMember_name());
			aq.id(R.id.person_scorelist_score).text(bean.getScore());
			aq.id(R.id.person_scorelist_position).text(bean.getPosition());
			return convertView;
		}
		
	}
}
