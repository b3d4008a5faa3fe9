/*
 * Lets the user pick a preset avatar or background image from categories the server returns. The
 * intent extra BgType chooses the title and endpoint; a value of 1 means backgrounds. Each
 * category becomes a list row holding a titled grid of images. Picking an image stores its full
 * URL in GlobalVar.UserInfo and finishes with RESULT_OK. The outer adapter computes
 * gridViwItemwidth, and the inner grid adapter reads that shared field to size its cells.
 */
package cn.com.pelrovio.projectk.act.person;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseActivity;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.domain.Person_bgBean;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UerIconAct extends BaseActivity {
	AQuery aq;
	ListView listview;
	List<Person_bgBean> listviewDatas=new ArrayList<Person_bgBean>();
	Context context;
	private int BgType=0;
	private int gridViwItemwidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.person_info_incon_bg);
		super.onCreate(savedInstanceState);
		aq=new AQuery(getBaseContext());
		context=this;
		// The title treats only 0 as avatar, but the endpoint treats only 1 as background, so any
		// other value gives a background title and the avatar endpoint.
		BgType=getIntent().getIntExtra("BgType", 0);
		if (BgType==0) {
			setTitle(R.string.person_user_icon_head);
		}else {
			setTitle(R.string.person_user_icon_bg);
		}
		init_widget();
		getImageDatas();
		
	}
	private void init_widget() {
		listview=(ListView)findViewById(R.id.person_info_icon_bg);
	}

	private void getImageDatas(){
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		String url;
		if (BgType==1) {
			url="https://www.checkin-service.example/api/settings/defaultBackground";
		}else {
			url="https://www.checkin-service.example/api/settings/defaultAvatar";
		}
		aq.ajax(url,params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object_str, AjaxStatus status) {
				if (object_str==null) {
					Toast.makeText(getApplicationContext(), R.string.toast_public_connecterror, Toast.LENGTH_SHORT).show();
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
						if (object.getInt("code")!=0) {
							ShowServiceMessage.Show(context, object.getString("code"));
							return;
						}
						Gson gson=new Gson();
						// The data field is a JSON array of categories, and each category holds
						// its own image list.
						listviewDatas=gson.fromJson(object.getString("data"), new TypeToken<List<Person_bgBean>>(){}.getType());
						listview.setAdapter(new listViewAddapter());
						
					} catch (JsonSyntaxException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}
	private class listViewAddapter extends BaseAdapter{
		@Override
		public int getCount() {
			return listviewDatas.size();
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Keeps the outer row index, because the grid click listener's own position parameter
			// hides this one.
			final int index_=position;
			if (convertView==null) {
				convertView=getLayoutInflater().inflate(R.layout.person_info_incon_bg_addapter, null);
			}
			TextView title=(TextView)convertView.findViewById(R.id.person_info_icons_title);
			GridView gridview=(GridView)convertView.findViewById(R.id.person_info_icons);
			// Cell size is derived from the list width after subtracting 10 GlobalVar.getPx units,
			// then scaled by 4/15. For example, a width of 1080 with a factor of 3 gives
			// (1080-30)/15*4 = 280.
			gridViwItemwidth=(int) ((listview.getWidth()-10*GlobalVar.getPx(context))/15*4);
			Person_bgBean bean=listviewDatas.get(position);
			List<Person_bgBean.ImagePath> gridViewDatas=bean.getList();
			
			// Grid height allows size/3+1 rows plus 20. For example, 7 images give 3 rows:
			// 3*280+20 = 860.
			gridview.getLayoutParams().height=gridViwItemwidth*(gridViewDatas.size()/3+1)+20;
			gridview.setTag("gridview"+position);
			GridViewAddapter addapter=new GridViewAddapter(gridViewDatas);
			gridview.setAdapter(addapter);
			title.setText(bean.getType());
			gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					if (BgType == 1) {
						// The stored value is the full image path, not the thumbnail shown in the
						// grid; the caller picks it up from GlobalVar after RESULT_OK.
						GlobalVar.UserInfo.backgroud = "http://www.checkin-service.example/"+listviewDatas.get(index_).getList().get(position).getImg_uri();						
						setResult(RESULT_OK);
						finish();
					}else {
						GlobalVar.UserInfo.avatar = "http://www.checkin-service.example/"+listviewDatas.get(index_).getList().get(position).getImg_uri();
						setResult(RESULT_OK);
						finish();
					}
				}
			});
			return convertView;
		}
	}
	/**
	 * Shows one category's images as square cells sized from gridViwItemwidth minus the same
	 * 10-unit margin.
	 */
	private class GridViewAddapter extends BaseAdapter{
		List<Person_bgBean.ImagePath> gridViewDatas;
		GridViewAddapter(List<Person_bgBean.ImagePath> gridViewDatas){
			this.gridViewDatas=gridViewDatas;
		}
		@Override
		public int getCount() {
			return gridViewDatas.size();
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
			if(convertView==null){
				convertView= getLayoutInflater().inflate(R.layout.person_info_incon_bg_addapter_adp, null);
			}		
			ImageView mainImage=(ImageView)convertView.findViewById(R.id.person_info_bg_download_image);
			mainImage.getLayoutParams().height=(int) (gridViwItemwidth-(10*GlobalVar.getPx(context)));
			mainImage.getLayoutParams().width=(int) (gridViwItemwidth-(10*GlobalVar.getPx(context)));
			Person_bgBean.ImagePath bean=gridViewDatas.get(position);
			String Img_url = "http://www.checkin-service.example/"+bean.getImg_uri();
			Bitmap default_bitmap;
			if (BgType==1) {
				default_bitmap = aq.getCachedImage(R.drawable.defalt_bg);
				// Background cells load the thumbnail, while avatar cells load the full image.
				Img_url = "http://www.checkin-service.example/"+bean.getThumb();
				Log.e("===========", Img_url);
				Log.e("===!!!!========", bean.getImg_uri());
			}else {
				default_bitmap = aq.getCachedImage(R.drawable.user_default_avator);
			}
			// While AQuery reports the load should wait, for example during a fast scroll with no
			// cached image, only the placeholder bitmap is shown.
			boolean delay = aq.shouldDelay(position, convertView, parent, Img_url);
			if (delay) {
				aq.id(mainImage).image(default_bitmap, 0.75f);
			}else {
				// Loads without memory caching but with file caching, at target width 60, fading
				// in over the default bitmap. It falls back to defalt_bg on failure.
				aq.id(mainImage).image(Img_url, false,true,60,R.drawable.defalt_bg,default_bitmap,AQuery.FADE_IN,1.0f);
			}
			
			return convertView;
		}
	
	}
}
