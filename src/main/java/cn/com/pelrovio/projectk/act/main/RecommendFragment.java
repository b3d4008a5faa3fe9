/*
 * Shows a pull-to-refresh list of recommended messages fetched from the check-in service. Calling
 * setRefreshing in initWidget fires the refresh listener, which stamps the last-updated label and
 * calls getLatestMessageListData. Its callback replaces listDatas with the server's "data" array
 * and notifies MAdapter, which renders each message according to its app id. Tapping a row finds
 * the matching entry in FunctionList.fuctionlist and starts the activity class that entry names.
 * listDatas is the one list shared by the request callback, the adapter and the click handler.
 */
package cn.com.pelrovio.projectk.act.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextPaint;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Main_Function;
import cn.com.pelrovio.projectk.gl.FunctionList;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendFragment extends Fragment {
	private View mainView;
	/**
	 * Filled only by the request callback, which clears it and refills it on each successful
	 * refresh.
	 */
	private List<MessageBean> listDatas = new ArrayList<MessageBean>();
	private MAdapter adapter;
	private PullToRefreshListView mListView;
	private AQuery mAq;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.main_recommend, null);

		return mainView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initWidget();
	}
	
	private void initWidget() {
		mAq = new AQuery(mainView);
		mListView = (PullToRefreshListView)mainView.findViewById(R.id.public_listview);
		
		mainView.findViewById(R.id.title_left).setVisibility(View.INVISIBLE);
		((TextView)mainView.findViewById(R.id.title_text)).setText("推荐");
		
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getActivity(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME
								| DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL);

				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				
				getLatestMessageListData();
			}
		});
		adapter = new MAdapter();
		mListView.setAdapter(adapter);
		// Starting in the refreshing state runs the refresh listener above, which performs the
		// initial load.
		mListView.setRefreshing();
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The pull-to-refresh list counts its header as position 0, so tapped position n
				// maps to listDatas index n-1.
				MessageBean bean = listDatas.get(position-1);
				// An app id of 0 is rewritten to 1000 on the bean itself, so this lookup and any
				// later rendering of the row both use 1000.
				if(bean.getApp_id() == 0){
					bean.setApp_id(1000);
				}
				
					// Every function whose numeric id equals the app id starts its activity; if
					// none match, the tap does nothing. When the named class cannot be loaded or
					// started, a toast is shown instead of a crash.
					for (Main_Function fuction : FunctionList.fuctionlist) {
						if(Integer.valueOf(fuction.getF_id()) == bean.getApp_id())
						{
							try{
								Intent intent = new Intent(getActivity(),Class.forName(fuction.getF_invokeTo()));
								startActivity(intent);
							}catch(Exception e){
								Toast.makeText(getActivity(), "尚未安装此插件", Toast.LENGTH_SHORT).show();
								e.printStackTrace();
							}
						}
					}
			}
		});
	}
	private void getLatestMessageListData(){
		String url = "https://www.checkin-service.example/api/message/top_new_list";
		// The token comes from the signed-in session, while source and version are sent as fixed
		// strings.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("version", "21");
		
		mAq.ajax(url, params, String.class, new AjaxCallback<String>(){
			@Override
			public void callback(String url, String str, AjaxStatus status) {
				// The refresh indicator is stopped first, so it ends whether the response
				// succeeds, fails or is null.
				mListView.onRefreshComplete();
				// A null body means the request failed, and the existing rows are kept.
				if(str == null){
					Toast.makeText(getActivity(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
					return;
				}else{
					Log.e("=====MAIN_TOPNEWSLIST=======", str);
					// Removes a leading byte order mark, which JSONObject would otherwise reject
					// at the start of the text.
					str = str.replace("\uFEFF", "");
					JSONObject jobjet;
					try {
						jobjet = new JSONObject(str);
						// Only code 0 replaces the list. Any other code is passed as a string to
						// ShowServiceMessage and the old rows stay. A JSONException, such as a
						// missing "code", is printed and likewise leaves the rows as they were.
						if(jobjet.getInt("code") == 0){
							Gson g = new Gson();
							listDatas.clear();
							List<MessageBean> listData = g.fromJson(jobjet.getString("data"), new TypeToken<List<MessageBean>>(){}.getType());
							listDatas.addAll(listData);
							adapter.notifyDataSetChanged();
						}else{
							ShowServiceMessage.Show(getActivity(), jobjet.getString("code"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
		
	}
	
	/**
	 * 标题动态换至下一行
	 * @param textView
	 * @param txtTitle
	 */
	private void setTextViewTxt(TextView textView,String txtTitle){
		// Titles of two characters or fewer are set unchanged. Longer ones are measured by their
		// first two characters, which substring(0, 2) requires.
		if(txtTitle.length () <= 2){
			textView.setText(txtTitle);
		}else{
			// Worked example: a list width of 900 gives 900/3*2 = 600 px, since the integer
			// division happens first. If the first two characters measure 60 px, the break index
			// is 600/60*2 = 20, so a 25-character title becomes 20 characters, a newline, then 5.
			// At most one break is ever inserted.
			int maxWWidth = mListView.getMeasuredWidth()/3*2;
			
			TextPaint paint = textView.getPaint();
			float textSize = paint.measureText(txtTitle.substring(0, 2));
			
			
			StringBuilder strB = new StringBuilder(txtTitle);
			
			if(txtTitle.length() > (int)(maxWWidth/textSize * 2)){
				strB.insert((int)(maxWWidth/textSize * 2), "\n");
			}			
			textView.setText(strB.toString());
		}
	} 
	
	/**
	 * Renders the rows of listDatas. getItemId always returns 0, so item ids carry no meaning
	 * here.
	 */
	private  class MAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return listDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return listDatas.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null){
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.main_recommend_item, null);
			}
			MessageBean bean = listDatas.get(position);
			AQuery aq = new AQuery(convertView);
			// Rows are recycled, so optional parts are hidden first (the time shown) and each branch
			// turns on only what it needs.
			aq.id(R.id.home_recomment_txt_filesize).visibility(View.GONE);
			aq.id(R.id.home_recomment_lay_study).visibility(View.GONE);
			aq.id(R.id.home_recomment_txt_time).visibility(View.VISIBLE);
			// App id 2 swaps the time for the study layout showing the commend and learn counts,
			// and app id 4 adds a file-size line.
			if(bean.getApp_id() == 2){//培训
				aq.id(R.id.home_recomment_lay_study).visibility(View.VISIBLE);
				aq.id(R.id.home_recomment_txt_filesize).visibility(View.GONE);
				aq.id(R.id.home_recomment_txt_time).visibility(View.GONE);//xx人已学习 xx人赞
				aq.id(R.id.home_recomment_study_fav).text(bean.getCommend_count()+"");
				aq.id(R.id.home_recomment_study_peoples).text(bean.getLearn_count()+"");
			}else if(bean.getApp_id() == 4){//知识库
				aq.id(R.id.home_recomment_txt_filesize).visibility(View.VISIBLE);
				// Uses integer division by 1024, so 5000 shows as 4kb and anything under 1024
				// shows as 0kb.
				aq.id(R.id.home_recomment_txt_filesize).text("文件大小:" + bean.getFile_size()/1024+"kb");
			}
			
			// The same 0-to-1000 rewrite as the click handler, done before GlobalVar.APPCOLORS and
			// APPNAMES are looked up, so such rows are looked up with 1000.
			if(bean.getApp_id() == 0){
				bean.setApp_id(1000);
			}
			aq.id(R.id.home_recomment_txt_type).backgroundColor(GlobalVar.APPCOLORS.get(bean.getApp_id()));
			aq.id(R.id.home_recomment_txt_type).text(GlobalVar.APPNAMES.get(bean.getApp_id()));//分类
			aq.id(R.id.home_recomment_txt_time).text(bean.getData_time());//date time
			String txtTitle = bean.getTitle();
			TextView txtV = aq.id(R.id.home_recomment_txt_content).getTextView();
			setTextViewTxt(txtV, txtTitle);
			// The prefix depends on the app id: 2 labels a lecturer, 16 labels a questioner, and
			// all others label a publisher.
			if(bean.getApp_id() == 2){
				aq.id(R.id.home_recomment_txt_publisher).text("讲师：" + bean.getMember_name());
			}else if(bean.getApp_id() == 16){
				aq.id(R.id.home_recomment_txt_publisher).text("提问者：" + bean.getMember_name());
			}else{
				aq.id(R.id.home_recomment_txt_publisher).text("发布者：" + bean.getMember_name());
			}
			
			
			// Relative image paths get the service host as a prefix, and AQuery loads the result
			// with file caching but without memory caching. A null or empty image hides the icon,
			// so a recycled row does not keep showing its previous picture.
			if(bean.getImages() != null && !bean.getImages().equals("")){
				aq.id(R.id.home_recomment_img_icon).visible().image(bean.getImages().startsWith("http")?bean.getImages():"http://www.checkin-service.example/"+bean.getImages(),false,true);
			}else{
				aq.id(R.id.home_recomment_img_icon).gone();
			}
			
			return convertView;
		}

	}

}
