/*
 * Builds the form or query parameters for the outwork list screens, the track upload and the
 * meeting save, then hands each request to the shared HttpRequestCenter singleton along with the
 * HttpUtils given at construction. Every request carries the login token, read through Login_util
 * with the caller's context. List loads also pass a Gson TypeToken for the result type and the
 * JSON key name, such as "array_report", which loadListData receives as rootElement. Uploads and
 * the meeting save go through upLoad with a JsonEntity callback.
 */
package cn.com.pelrovio.projectk.act.legwork;

import android.content.Context;

import cn.com.pelrovio.projectk.act.init.Login_util;

import com.example.androidwidgetlibrary.sortlistview.SortModel;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.http.RequestParams;

import java.util.HashSet;
import java.util.List;

public class HttpRequestService
{
	private Context mContext;
	private HttpUtils mHttpUtils;
	private HttpRequestCenter mRequestCenter;

	public HttpRequestService(Context context, HttpUtils httpUtils)
	{
		mContext = context;
		mHttpUtils = httpUtils;
		// Sets the cache expiry of the passed HttpUtils to zero, so cached responses expire at
		// once. The setting stays on that instance for everyone else who uses it.
		mHttpUtils.configCurrentHttpCacheExpiry(0);
		mRequestCenter = HttpRequestCenter.getInstance();
	}

	/** 加载外勤信息 */
	public void loadLegWorkMessage(Context context, int min_message_id, HttpRequestCallBackCommon<List<Notice>> callBack)
	{
		RequestParams params = new RequestParams();
		// Unlike the other list loads, this one sends the token and the id as body parameters
		// rather than query-string parameters.
		params.addBodyParameter("token", Login_util.getInstance().getToken(context));
		// Zero means no lower bound, so the first page is requested without min_message_id. Any
		// other id, e.g. 120, is sent as "120".
		if (min_message_id != 0)
			params.addBodyParameter("min_message_id", String.valueOf(min_message_id));
		loadList("https://www.attendance-app.example/api/outwork/message/mine", params, new TypeToken<List<Notice>>()
		{
		}, callBack, "array_message");
	}

	/** 加载报告记录 */
	public void loadReports(Context context, int min_report_id, HttpRequestCallBackCommon<List<Report>> callBack)
	{
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token", Login_util.getInstance().getToken(context));
		if (min_report_id != 0)
			params.addQueryStringParameter("min_report_id", String.valueOf(min_report_id));
		loadList("https://www.attendance-app.example/api/outwork/report/mine", params, new TypeToken<List<Report>>()
		{
		}, callBack, "array_report");
	}

	/** 加载工单 */
	public void loadWorkOrders(Context context, int min_ticket_id, HttpRequestCallBackCommon<List<WorkOrder>> callBack)
	{
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token", Login_util.getInstance().getToken(context));
		if (min_ticket_id != 0)
			params.addQueryStringParameter("min_ticket_id", String.valueOf(min_ticket_id));
		loadList("https://www.attendance-app.example/api/outwork/ticket/mine", params, new TypeToken<List<WorkOrder>>()
		{
		}, callBack, "array_ticket");
	}

	/** 获取轨迹数据 */
	public void loadTrackData(Context context, String date, HttpRequestCallBackCommon<List<Track>> callBack)
	{
		RequestParams params = new RequestParams();
		params.addQueryStringParameter("token", Login_util.getInstance().getToken(context));
		// The date string is sent exactly as given; its format is not checked here.
		params.addQueryStringParameter("date", date);
		loadList("https://www.attendance-app.example/api/outwork/point/track", params, new TypeToken<List<Track>>()
		{
		}, callBack, "member_track");
	}

	/** 上传轨迹 */
	public void uploadTrackData(Context context, String address, double longitude, double latitude, HttpRequestCallBackCommon<JsonEntity> callBack)
	{
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", Login_util.getInstance().getToken(context));
		// add_type is always "1". Coordinates go as their String.valueOf forms, e.g. 116.4 becomes
		// "116.4".
		params.addBodyParameter("add_type", String.valueOf(1));
		params.addBodyParameter("address", address);
		params.addBodyParameter("longitude", String.valueOf(longitude));
		params.addBodyParameter("latitude", String.valueOf(latitude));
		upLoad("https://www.attendance-app.example/api/outwork/point/add_do", params, callBack);
	}
	
	/** 保存会议 */
	public void submitMeeting(Context context, String title, String content, String start, String end,
			HashSet<SortModel> mustMember, HashSet<SortModel> hostMembers, HashSet<SortModel> choosableMember,
			HashSet<SortModel> recordMembers, int meetingType, String typeContent,
			HttpRequestCallBackCommon<JsonEntity> callBack)
	{
		RequestParams params = new RequestParams();
		params.addBodyParameter("token", Login_util.getInstance().getToken(context));
		params.addBodyParameter("title", title);
		params.addBodyParameter("content", content);
		params.addBodyParameter("start", start);
		params.addBodyParameter("end", end);
		params.addBodyParameter("meeting_type", String.valueOf(meetingType));
		params.addBodyParameter("meeting_type_content", typeContent);
		
		//拼接必须出席ids
		StringBuffer mustMemberSB = new StringBuffer();
		// Joins member ids with commas and then trims the trailing one: ids 3 and 7 give "3,7,"
		// and then "3,7". HashSet iteration order decides the order of the ids.
		for(SortModel sortModel : mustMember)
		{
			mustMemberSB.append(sortModel.getMember_id());
			mustMemberSB.append(",");
		}
		// mustMember must hold at least one entry. For an empty set length() is 0, and
		// deleteCharAt(-1) throws StringIndexOutOfBoundsException. The same holds for hostMembers
		// below.
		mustMemberSB.deleteCharAt(mustMemberSB.length() - 1);
		params.addBodyParameter("must_member_ids", mustMemberSB.toString());
		
		//拼接主持人ids
		StringBuffer hostMemberSB = new StringBuffer();
		for(SortModel sortModel : hostMembers)
		{
			hostMemberSB.append(sortModel.getMember_id());
			hostMemberSB.append(",");
		}
		hostMemberSB.deleteCharAt(hostMemberSB.length() - 1);
		params.addBodyParameter("host_member_ids", hostMemberSB.toString());
		
		//拼接选择参会人ids
		if(choosableMember.size() != 0)
		{
			// The optional lists are sent only when they are non-empty, which also keeps the
			// trailing-comma trim away from an empty buffer.
			StringBuffer choosableMemberSB = new StringBuffer();
			for(SortModel sortModel : choosableMember)
			{
				choosableMemberSB.append(sortModel.getMember_id());
				choosableMemberSB.append(",");
			}
			choosableMemberSB.deleteCharAt(choosableMemberSB.length() - 1);
			params.addBodyParameter("choose_member_ids", choosableMemberSB.toString());
		}
		
		//拼接记录人ids
		if(recordMembers.size() != 0)
		{
			StringBuffer recordMemberSB = new StringBuffer();
			for(SortModel sortModel : recordMembers)
			{
				recordMemberSB.append(sortModel.getMember_id());
				recordMemberSB.append(",");
			}
			recordMemberSB.deleteCharAt(recordMemberSB.length() - 1);
			params.addBodyParameter("record_member_ids", recordMemberSB.toString());
		}
		upLoad("https://www.attendance-app.example/api/meeting/meeting_add_do", params, callBack);
	}

	/**
	 * Both helpers pass the context stored at construction, not the context argument of the public
	 * method; that argument is used only to read the token.
	 */
	private void upLoad(String url, RequestParams params, HttpRequestCallBackCommon<JsonEntity> callBack)
	{
		mRequestCenter.upLoad(mContext, mHttpUtils, url, params, callBack);
	}

	/**
	 * The type parameter T ties the TypeToken to the callback's result type, so each loader's
	 * List<Notice>, List<Report> and so on must match at compile time.
	 */
	private <T> void loadList(String url, RequestParams params, TypeToken<T> typeToken, HttpRequestCallBackCommon<T> callBack, String rootElement)
	{
		mRequestCenter.loadListData(mContext, mHttpUtils, url, params, typeToken, callBack, rootElement);
	}
}
