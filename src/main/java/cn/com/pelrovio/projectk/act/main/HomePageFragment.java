/*
 * Shows the signed-in user's home screen: profile header, a paged list of app messages, a grid of
 * installed functions, and a weather panel driven by a location fix. onActivityCreated runs the
 * steps in a fixed order: widgets and the AQuery helper first, then the profile, the first message
 * page, the function list and finally location. Every server call goes through mAq and parses its
 * reply in the callback after stripping a leading byte-order mark. The message list, the function
 * list and their views are fields shared by these callbacks and the list listeners.
 */
package cn.com.pelrovio.projectk.act.main;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.init.Login_util;
import cn.com.pelrovio.projectk.act.person.PersonInfoAct;
import cn.com.pelrovio.projectk.domain.Main_Function;
import cn.com.pelrovio.projectk.gl.AppMessageID2Str;
import cn.com.pelrovio.projectk.gl.FunctionList;
import cn.com.pelrovio.projectk.gl.GlobalVar;
import cn.com.pelrovio.projectk.util.ShowServiceMessage;
import cn.com.pelrovio.projectk.util.UserPreferenceUtil;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 首页fragment
 */

public class HomePageFragment extends Fragment implements BDLocationListener {
	private View mainView;
	private M_ListView mListview;
	private ImgRotateAnimUtil mImgRotateAnimUtil;
	/**
	 * The base matrix for the title image; savedmatrix keeps a copy so each pull gesture scales
	 * from this base instead of compounding on the last scale.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedmatrix = new Matrix();
	private ImageView mImgTitleBg;
	private int[] screenSize;
	private float onPx;
	private AQuery mAq;
	/**
	 * Avatar and background paths as of the last initData run; onResume compares them with
	 * GlobalVar to decide whether to redraw.
	 */
	private String avartorPaht;
	private String backgroundPaht;
	private List<Main_Function> mFuctionlist = new ArrayList<Main_Function>();
	private List<Newsbean> listdatas = new ArrayList<Newsbean>();
	private HomePageAdapter adapter;
	private EntranceViewFactory_2 applicationView;
	/**
	 * Cleared when a page returns fewer than 10 messages and set again by a refresh from offset 0;
	 * while false, the footer listener requests nothing.
	 */
	boolean isHasMoreMessage = true;
	/**
	 * Set when a cached function list exists and cleared when the server list's string length
	 * differs from the cached one.
	 */
	boolean isHasFuctionCake = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		mainView = inflater.inflate(R.layout.main_home, null);
		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initWidget();
		initData();
		// Offset 0 asks for the first page, which also clears any existing items.
		getnewsListData(0);
		installFunction();
		// Runs last, so a location fix can only reach onReceiveLocation after mAq and the views
		// exist.
		Locate();
	}

	public void initData() {
		avartorPaht = GlobalVar.UserInfo.avatar;
		backgroundPaht = GlobalVar.UserInfo.backgroud;
		// A path containing "sdcard" is read as a local file and decoded directly; anything else
		// is loaded through AQuery with the default avatar as fallback.
		if (GlobalVar.UserInfo.avatar.contains("sdcard")) {
			mAq.id(R.id.main_img_avator).image(
					BitmapFactory.decodeFile(GlobalVar.UserInfo.avatar));
		} else {
			mAq.id(R.id.main_img_avator).image(GlobalVar.UserInfo.avatar,
					false, true, 0, R.drawable.user_default_avator);
		}
		float f =GlobalVar.getSCREEN(getActivity())[0];
		mImgTitleBg.setBackgroundColor(Color.parseColor("#252525"));
		mAq.id(R.id.main_txt_username).text(GlobalVar.UserInfo.member_name);
		mAq.id(R.id.main_txt_position_name).text(
				GlobalVar.UserInfo.position_name);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Both paths stay null until initData has run once, so this check skips the first resume.
		if (avartorPaht != null && backgroundPaht != null) {
			if (!GlobalVar.UserInfo.avatar.equals(avartorPaht)
					|| !GlobalVar.UserInfo.backgroud.equals(backgroundPaht)) {
				initData();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removes this fragment as a listener so the shared location client stops calling it after
		// it is destroyed.
		if(((BaseApplication) getActivity()
				.getApplication()).mLocationClient!=null){
			((BaseApplication) getActivity()
					.getApplication()).mLocationClient
					.unRegisterLocationListener(this);
		}
	}

	private void initWidget() {
		// Must run before initData, because initData uses mAq and mImgTitleBg, which are set here.
		screenSize = GlobalVar.getSCREEN(getActivity());
		onPx = GlobalVar.getPx(getActivity());
		mAq = new AQuery(mainView);
		mImgTitleBg = mAq.id(R.id.main_img_titlebg).getImageView();
		// Scale 1 leaves the image unchanged; the pivot of half the screen width and 30 * onPx is
		// the same one the pull listener uses later.
		matrix.postScale(1, 1, screenSize[0] / 2, 30 * onPx);
		mImgTitleBg.setImageMatrix(matrix);
		savedmatrix.set(mImgTitleBg.getImageMatrix());
		Bitmap ptr_rotateBtm = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.main_dailog)).getBitmap();
		mImgRotateAnimUtil = new ImgRotateAnimUtil(mAq.id(R.id.main_img_dialog)
				.getImageView(), ptr_rotateBtm);
		adapter = new HomePageAdapter(listdatas, getActivity());
		mListview = (M_ListView) mainView.findViewById(R.id.main_lstv_main);
		applicationView = new EntranceViewFactory_2(getActivity(),
				mFuctionlist);
		// The function grid is the list header, 100 * onPx tall; because of it, the adapter's rows
		// start at position 1.
		mListview.setHeadView(applicationView.getApplicationView(),
				(int) (100 * onPx));

		mListview.setAdapter(adapter);
		initListener();
	}

	private void initListener() {
		mAq.id(R.id.main_img_avator).clicked(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), PersonInfoAct.class);
				intent.putExtra("isME", true);
				startActivity(intent);
			}
		});

		mListview.setOnHeaderPadingChangeListener(new M_ListView.OnHeaderPadingChangeListener() {

			@Override
			public void onchange(int currentPading, int height) {
				// The pull padding is turned into a scale factor: a padding of 50 with a height of
				// 100 gives 1.5, so the image grows by half and the rotating image gets 0.5.
				float scale = 1 + (float) currentPading / (float) (height);
				// Resets to the base matrix first, so the scale is absolute for the current
				// padding.
				matrix.set(savedmatrix);
				matrix.postScale(scale, scale, screenSize[0] / 2, 30 * onPx);
				mImgTitleBg.setImageMatrix(matrix);
				mImgRotateAnimUtil.showORfadeAway(scale - 1);
			}
		});

		mListview.setOnRefreshingListener(new M_ListView.OnRefreshingListener() {

			@Override
			public void exucte() {
				// The spinner is stopped in the getnewsListData callback, which runs on success or
				// failure whenever a response string arrives.
				mImgRotateAnimUtil.startRun();
				getnewsListData(0);
			}
		});
		mListview.setOnFooterLoadingListener(new M_ListView.OnFooterLoadingListener() {

			@Override
			public void exucte() {
				if (isHasMoreMessage) {
					mListview.showFooterView();
					// The next offset is the number already loaded: with 20 messages, the request
					// asks for items from offset 20.
					mListview.setSelection(listdatas.size());
					getnewsListData(listdatas.size());
				}
			}
		});

		mListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// Subtracts one to skip the header row when indexing listdatas.
				Newsbean bean = listdatas.get(position - 1);
				Intent intent = null;
				try {
					intent = AppMessageID2Str.enterToDetial(getActivity(),
							bean.getApp_id(), bean.getType_id(),
							bean.getContent());
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				try {
					// A null intent, from an unknown app or type or from an exception above, falls
					// through to the same toast as a missing activity.
					if (intent == null)
						throw new ActivityNotFoundException();
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getActivity(), "未开发应用消息提醒，请到网页端查看!",
							Toast.LENGTH_SHORT).show();
				}
				// Status 0 marks an unread message; only those trigger the server update, which
				// then sets the local status to 1.
				if (bean.getStatus() == 0) {
					setMessageReaded(bean.getMessage_id(), position - 1);
				}
			}
		});
	}

	// 应用消息列表
	private void getnewsListData(final int offset) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("version", "21");
		params.put("app_id", "");
		params.put("offset", offset);
		// The page size of 10 must match the length check in the callback that decides whether
		// more pages exist.
		params.put("per_page", 10);
		mAq.ajax("https://www.attendance-service.example/api/message/message_list", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
										 AjaxStatus status) {
						// Stops both loading indicators before the response is checked, so they
						// end even on a null or malformed reply.
						mImgRotateAnimUtil.stopRun();
						mListview.stopRefreshing();
						if (object_str != null) {
							Log.i("====MESSAGE_MESSAGE_LIST===",
									object_str.toString());
							String s = object_str.replace("\ufeff", "");
							try {
								JSONObject object = new JSONObject(s);
								if (object.getInt("code") == 0) {
									// A refresh from offset 0 replaces the list and re-enables
									// paging; a later page only removes the footer shown by the
									// footer listener.
									if (offset == 0) {
										listdatas.clear();
										isHasMoreMessage = true;
									} else {
										mListview.removeFooterView();
									}
									JSONArray jarry = object
											.getJSONArray("data");
									// A short page ends paging: with 20 loaded and 4 returned, the
									// flag turns false and the footer listener stops requesting.
									if (jarry.length() < 10) {
										isHasMoreMessage = false;
										Toast.makeText(getActivity(), "已加载所有数据",
												Toast.LENGTH_SHORT).show();
									}
									for (int i = 0; i < jarry.length(); i++) {
										Newsbean bean = new Newsbean();
										JSONObject job = jarry
												.getJSONObject(i);
										bean.setApp_id(job.getInt("app_id"));
										bean.setCompany_id(job
												.getString("company_id"));
										bean.setMember_id(job
												.getString("member_id"));
										bean.setMessage_id(job
												.getString("message_id"));
										bean.setSend_time(job
												.getString("send_time"));
										bean.setStatus(job.getInt("status"));
										bean.setType_id(job.getInt("type_id"));
										bean.setContent(job
												.getString("content"));
										listdatas.add(bean);
									}
									adapter.notifyDataSetChanged();
								} else {
									ShowServiceMessage.Show(getActivity(),
											object.getString("code"));
								}

							} catch (JsonSyntaxException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});

	}

	private void installFunction() {


		// The cached array, if any, is parsed right away so the grid fills before the network
		// reply arrives.
		final String jsonCake = UserPreferenceUtil.getInstance().getInstallFuction(getActivity());
		if(jsonCake!=null)
		{
			try {
				JSONArray jsonarrays = new JSONArray(jsonCake);
				parseFuction(jsonarrays);

			} catch (JSONException e) {
				e.printStackTrace();
			}
			isHasFuctionCake = true;

		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("version", "21");
		mAq.ajax("https://www.attendance-service.example/api/app/installed", params, String.class, new AjaxCallback<String>() {
			@Override
			public void callback(String url, String object_str,
								 AjaxStatus status) {
				if (object_str != null) {
					String s = object_str.replace("\ufeff", "");
					Log.e("=====公司插件====", s);
					try {
						JSONObject object = new JSONObject(s);
						if (object.getInt("code") != 0) {
							ShowServiceMessage.Show(getActivity(),
									object.getString("code"));
						} else {
							mAq.id(R.id.pub_progress).visibility(View.GONE);
							JSONArray jsonarrays = object.getJSONArray("data");
							// Cache and server data are compared only by string length, so changed
							// content of equal length counts as the same.
							if(jsonCake!=null&&jsonCake.length()!=jsonarrays.toString().length())
							{
								isHasFuctionCake =false;// 缓存数据 和实际数据 不一样 需要替换掉
							}
							// The server list is parsed whenever the code is 0, which also
							// overwrites the cache in parseFuction.
							parseFuction(jsonarrays);

						}
					} catch (JSONException e2) {
						e2.printStackTrace();
					}
				}
			}
		});
	}

	private void parseFuction(JSONArray jsonarrays) throws JSONException {
		// Saves the raw array first, so the next start reads it back in installFunction.
		UserPreferenceUtil.getInstance().saveInstallFuction(getActivity(), jsonarrays.toString());
		mFuctionlist.clear();


		for (int i = 0; i < jsonarrays.length(); i++) {
			JSONObject job = jsonarrays.getJSONObject(i);
			// Each server entry is matched by app_id against the known FunctionList entries, and
			// only matched entries are shown.
			for (Main_Function fuc : FunctionList.fuctionlist) {
				if (job.getString("app_id").equals(fuc.getF_id())) {
					// App id "20" is added only if the current member_id appears in
					// array_admin_member_id or, failing that, in usage_amount.admin_list; each
					// check stops at its first match.
					if(job.getString("app_id").equals("20")){ //后台审批 需要判断权限应用

						JSONArray adminsArrays = job.optJSONArray("array_admin_member_id");
						boolean isAdded = false;
						if(adminsArrays!=null){
							for (int  index = 0; index < adminsArrays.length(); index++) {
								if(GlobalVar.UserInfo.member_id.equals(adminsArrays.getString(index))){//判断审批员
									mFuctionlist.add(fuc);
									isAdded = true;
									break;
								}
							}
						}

						JSONObject checkPermissionOjb = job.optJSONObject("usage_amount");
						if (checkPermissionOjb!=null) {
							JSONArray checkPermissionArrays = checkPermissionOjb.optJSONArray("admin_list");
							// isAdded keeps a member in both lists from being added twice.
							if(!isAdded&&checkPermissionArrays!=null){
								for (int index = 0; index < checkPermissionArrays.length(); index++) {
									if (GlobalVar.UserInfo.member_id.equals(checkPermissionArrays.getString(index))){ //判断超级管理员
										mFuctionlist.add(fuc);
										break;
									}
								}
							}
						}
					}else{
						mFuctionlist.add(fuc);
					}
				}
			}
		}
		// Inserting index 2, then 1, then 0 at the front leaves the first three FunctionList
		// entries in their original order ahead of the matched ones.
		mFuctionlist.add(0, FunctionList.fuctionlist.get(2));
		mFuctionlist.add(0, FunctionList.fuctionlist.get(1));
		mFuctionlist.add(0, FunctionList.fuctionlist.get(0));
		applicationView.NotifyDataChange();
	}

	// 定位
	private void Locate() {
		((BaseApplication) getActivity().getApplication()).mLocationClient
				.registerLocationListener(this);
		((BaseApplication) getActivity().getApplication()).mLocationClient
				.start();
		// The listener is registered before start so the first fix reaches this fragment; a
		// location is requested only once the client reports it has started.
		if (((BaseApplication) getActivity().getApplication()).mLocationClient
				.isStarted()) {
			((BaseApplication) getActivity().getApplication()).mLocationClient
					.requestLocation();
		}
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		BaseApplication mApplication = (BaseApplication) getActivity().getApplication();
		if (location == null) {
			return;
		} else {

			// Only network-type fixes fetch weather and stop the client; other fix types leave it
			// running for a later callback.
			if (location.getLocType() == BDLocation.TypeNetWorkLocation) {
				// The location is sent as "longitude,latitude", longitude first.
				getWethear(location.getLongitude() + "," + location.getLatitude());
				if (mApplication.mLocationClient
						.isStarted()) {
					mApplication.mLocationClient
							.stop();
				}
			}

		}
	}

	@Override
	public void onReceivePoi(BDLocation arg0) {

	}

	// 获取天气
	private void getWethear(String location) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("version", "21");
		params.put("location", location);
		mAq.ajax("https://www.attendance-service.example/api/weather/index", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
										 AjaxStatus status) {

						if (object_str != null) {
							String s = object_str.replace("\ufeff", "");
							try {
								JSONObject object = new JSONObject(s);
								// On a nonzero code the weather layout keeps its current
								// visibility.
								if (object.getInt("code") == 0) {
									JSONObject job = object
											.getJSONObject("data");
									mAq
											.id(R.id.main_lay_weatherlayout)
											.visibility(View.VISIBLE);
									String imgPaht = job.getString("day_pic");
									// A relative day_pic path gets the service host prefixed so
									// AQuery receives a full URL.
									if (!imgPaht.startsWith("http")) {
										imgPaht = "http://www.attendance-service.example/"
												+ imgPaht;
									}
									mAq.id(R.id.main_img_weather)
											.image(imgPaht);
									mAq
											.id(R.id.main_txt_temperature)
											.text(job.getString("temperature"));
									mAq.id(R.id.main_txt_city)
											.text(job.getString("weather"));
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

	// 更新应用的消息状态
	private void setMessageReaded(String message_id, final int position) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", Login_util.getInstance().getToken(getActivity()));
		params.put("source", "3");
		params.put("version", "21");
		// Appending "" turns a null message_id into the text "null" instead of a null map value.
		params.put("message_id", message_id + "");
		mAq.ajax("https://www.attendance-service.example/api/message/message_delete", params, String.class,
				new AjaxCallback<String>() {
					@Override
					public void callback(String url, String object_str,
										 AjaxStatus status) {
						if (object_str != null) {
							String s = object_str.replace("\ufeff", "");
							try {
								JSONObject object = new JSONObject(s);
								if (object.getInt("code") == 0) {
									// The local row is marked read only when the reply's data
									// reports status 1; position is the list index captured when
									// the row was tapped.
									if (object.getJSONObject("data").optInt(
											"status") == 1) {
										listdatas.get(position).setStatus(1);
										adapter.notifyDataSetChanged();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				});
	}

}
