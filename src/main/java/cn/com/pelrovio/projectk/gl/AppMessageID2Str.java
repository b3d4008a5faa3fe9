/*
 * Turns a notification, given as a numeric sub-type and a JSON payload string, into two results:
 * the Chinese line of text shown for it and an Intent that opens a related screen. The two static
 * methods each parse the payload on their own and share no state, so they can be called separately
 * or in either order. In both, the sub-type is the main dispatch key. A null or empty payload
 * leaves the parsed object null, so each branch that reads payload fields needs a non-empty
 * payload.
 */
package cn.com.pelrovio.projectk.gl;

import android.app.Activity;
import android.content.Intent;

import cn.com.pelrovio.projectk.act.clocking.ClockingAct;
import cn.com.pelrovio.projectk.act.contacts.ContactsAct;
import cn.com.pelrovio.projectk.act.legwork.LegWorkActivity;
import cn.com.pelrovio.projectk.act.notice.NoticeDetialAct;
import cn.com.pelrovio.projectk.act.notice.SalarysheetDetialAct;
import cn.com.pelrovio.projectk.act.schedule.ScheduleActivity;
import cn.com.pelrovio.projectk.domain.Noticeslist_bean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static helpers; nothing is instantiated or stored between calls.
 */
public class AppMessageID2Str {

	/**
	 * 
	 * @param appId  应用id 
	 * @param subid 消息id
	 * @param content 消息内容（json）
	 * @return 消息文本
	 * @throws JSONException 
	 */
	public static String getMessage(int appId,int subid,String content) throws JSONException{
		// Stays null when content is null or empty. Any case below that reads a field then needs a
		// real payload, so a missing payload only works for sub-types that reach the default
		// branch.
		JSONObject job=null;
		// An empty string is skipped as well as null, because new JSONObject would reject it with
		// a JSONException.
		if(content!=null&&!content.equals("")){
			job=new JSONObject(content);
		}
		// Returned unchanged for any sub-type without a case, and for inner type or flag values
		// that no inner case handles. The caller then gets an empty string rather than null.
		String message="";
		switch (subid) {
		case 5://微聊被评论
			// optString returns an empty string for a missing key, so a payload without
			// member_name still yields the fixed text with nothing in front of it.
			message=job.optString("member_name")+"评论了我的微聊 ";
			break;
		case 6://微聊被回复
			message=job.optString("member_name")+"在微聊中回复了我";
			break;
		case 7://微聊中被提到
			message=job.optString("member_name")+"在微聊中提到了我";
			break;
		case 8://微聊被转发
			message=job.optString("member_name")+"转发了我的微聊";
			break;
		case 9://微邮
			message=job.optString("member_name")+"给我发了微邮";
			break;
		case 10://请假申请
			// Cases 10 to 13 share one shape: a fixed prefix naming the request kind, then the
			// approver from leave_member_name and a status suffix chosen by type. For example,
			// type 2 with leave_member_name "A" gives the prefix, then "A", then the refusal text.
			// A missing type reads as 0 through optInt and hits default, so only the prefix is
			// returned.
			message="我的请假申请已被";
			switch (job.optInt("type")) {
			case 1://同意
				message+=job.optString("leave_member_name")+"最终审核通过";
				break;
			case 2://不同意
				message+=job.optString("leave_member_name")+"拒绝";
				break;
			case 3://审核中
				message+=job.optString("leave_member_name")+"审核中";
				break;
			case 4://审核通过
				message+=job.optString("leave_member_name")+"审核通过";
				break;
			default:
				break;
			}
			break;
		case 11://加班申请
			message="我的加班申请已被";
			switch (job.optInt("type")) {
			case 1://同意
				message+=job.optString("leave_member_name")+"最终审核通过";
				break;
			case 2://不同意
				message+=job.optString("leave_member_name")+"拒绝";
				break;
			case 3://审核中
				message+=job.optString("leave_member_name")+"审核中";
				break;
			case 4://审核通过
				message+=job.optString("leave_member_name")+"审核通过";
				break;
			default:
				break;
			}
			break;
		case 12://补卡申请
			message="我的补卡申请已被";
			switch (job.optInt("type")) {
			case 1://同意
				message+=job.optString("leave_member_name")+"最终审核通过";
				break;
			case 2://不同意
				message+=job.optString("leave_member_name")+"拒绝";
				break;
			case 3://审核中
				message+=job.optString("leave_member_name")+"审核中";
				break;
			case 4://审核通过
				message+=job.optString("leave_member_name")+"审核通过";
				break;
			default:
				break;
			}
			break;
		case 13://出差申请
			message="我的出差申请已被";
			switch (job.optInt("type")) {
			case 1://同意
				message+=job.optString("leave_member_name")+"最终审核通过";
				break;
			case 2://不同意
				message+=job.optString("leave_member_name")+"拒绝";
				break;
			case 3://审核中
				message+=job.optString("leave_member_name")+"审核中";
				break;
			case 4://审核通过
				message+=job.optString("leave_member_name")+"审核通过";
				break;
			default:
				break;
			}
			break;
		case 14://别人的申请需要我审批
			// Only type 5 produces text. Any other type, including a missing one read as 0, leaves
			// the message empty.
			switch (job.optInt("type")) {
			case 5:
				message=job.optString("leave_member_name")+"的"+job.optString("leave_name")+"申请需要我审批";
				break;
			default:
				break;
			}
			break;
		case 15://有新公告
			message=job.optString("send_member_name")+"于"+job.optString("add_date")+"发布公告："+job.optString("title");
			break;
		case 16://请加入
			// get returns the raw value, which concatenation turns into text. Unlike optString, it
			// throws JSONException when add_date or group_name is absent.
			message=job.optString("member_name")+"于"+job.get("add_date")+"邀请您加入"+job.get("group_name");
			break;
		case 17://有新文件提示
			// is_folde equal to 1 picks the folder wording; 0, a missing key or any other number
			// picks the document wording. Both branches use getString, so a missing member_name or
			// documents_name throws.
			if(job.optInt("is_folde")==1){
				message=job.getString("member_name")+"给你共享了个人文件夹："+job.getString("documents_name");
			}else{
				message=job.getString("member_name")+"给你共享了个人文档："+job.getString("documents_name");
			}
			break;
		case 18://有新文件提示
			if(job.optInt("is_folde")==1){
				message=job.getString("member_name")+"给你共享了公司文件夹："+job.getString("documents_name");
			}else{
				message=job.getString("member_name")+"给你共享了公司文档："+job.getString("documents_name");
			}
			break;
		case 19://申请已撤销
			// Built in three appends: who applied and when with the request kind, then the
			// start-to-end span, then the hour count from action_run_time. Every field uses
			// optString, so missing ones just leave gaps.
			message=job.optString("send_member_name")+"在"+job.optString("add_time")+"申请的"+job.optString("leave_type_name");
			message+=job.optString("action_start_time")+"至"+job.optString("action_end_time");
			message+="共"+job.optString("action_run_time")+"小时已撤销";
			break;
		case 20://工资条
			message=job.getString("member_name")+"给你发送了"+job.getString("content")+"（工资条）";
			break;
		case 21://日报
			message=job.getString("member_name")+"给你发送了"+job.getString("content")+"的日报";
			break;
		case 22://周报
			message=job.getString("member_name")+"给你发送了周报";
			break;
		case 23:
			// Cases 23, 24, 25, 28 and 56 read every field with getString. When add_date, title
			// or, for 25 and 28, create_member_name is missing, the method throws JSONException
			// instead of returning partial text.
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已通过审核";
			switch (appId) {
			default:
				break;
			}
			break;
		case 24:
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被拒绝";
			switch (appId) {
			default:
				break;
			}
			break;
		case 25://需要我审批
			message=job.getString("create_member_name")+"在"+job.getString("add_date")+"发起的"+job.getString("title")+"需要你审批";
			switch (appId) {
			default:
				break;
			}
			break;
			//协同办公，日程
		case 26:
			// type selects one of ten schedule events. Types 5 and 6 need only member_name, type
			// 10 reads title, start_time and end_time but no member name, and the rest need
			// member_name and title. Any other type leaves the message empty.
			switch (job.optInt("type")) {
			case 1://分享日程
				message=job.getString("member_name")+"给你分享了日程"+job.getString("title");
				break;
			case 2://取消分享日程
				message=job.getString("member_name")+"取消给你分享的日程"+job.getString("title");
				break;
			case 3://修改分享的日程
				message=job.getString("member_name")+"修改给你分享的日程"+job.getString("title");
				break;
			case 4://删除分享的日程
				message=job.getString("member_name")+"删除给你分享的日程"+job.getString("title");
				break;
			case 5://共享全部日程
				message=job.getString("member_name")+"给你共享了自己全部日程 ";
				break;
			case 6://取消共享全部日程
				message=job.getString("member_name")+"取消给你共享自己全部日程";
				break;
			case 7://修改了我的日程
				message=job.getString("member_name")+"修改了你的日程"+job.getString("title");
				break;
			case 8://删除了我的日程
				message=job.getString("member_name")+"删除了你的日程"+job.getString("title");
				break;
			case 9://添加了我的日程
				message=job.getString("member_name")+"添加了你的日程"+job.getString("title");
				break;

			case 10://日程提醒
				message="日程提醒"+job.getString("title")+"(时间："+job.getString("start_time")+"到"+job.getString("end_time")+")";
				break;	
			default:
				break;
			}
			
			break;
		case 27://协同办公，会议
			// Meeting events by type. member_name and title are read with getString and must be
			// present. The reason text in types 4 to 6 comes from content through optString, so it
			// may be empty.
			switch (job.optInt("type")) {
			case 1://邀请
				message="会议邀请："+job.getString("member_name")+"邀请你参加会议："+job.getString("title");
				break;
			case 2://回复
				message="同意邀请："+job.getString("member_name")+"同意参加你的会议："+job.getString("title");
				break;

			case 3://回复
				message="拒绝邀请："+job.getString("member_name")+"拒绝参加你的会议："+job.getString("title");
				break;
				
			case 4://会议延期
				message="会议延期："+job.getString("member_name")+"会议："+job.getString("title")+"延期举行，延期理由:"+job.optString("content");
				break;
			case 5://会议取消
				message="会议取消："+job.getString("member_name")+"会议："+job.getString("title")+"取消举行，取消理由"+job.optString("content");
				break;
			case 6://取消参加
				message="会议取消："+job.getString("member_name")+"取消参加你的会议，取消理由"+job.getString("title")+job.optString("content");
				break;
			
			default:
				break;
			}
			
			break;
			
		case 28://已撤销
			message=job.getString("create_member_name")+"在"+job.getString("add_date")+"发起的"+job.getString("title")+"已撤销";
			switch (appId) {
			default:
				break;
			}
			break;
		case 29://分配给您的任务
			// Unlike the task cases 31 to 34, which use optString, this one throws when
			// member_name, content or end_date is missing.
			message=job.getString("member_name")+"提醒您，分配给您的任务"+job.getString("content")+"需要在"+job.getString("end_date")+"前完成 ";
			
			break;
		case 30://待办事项
			message="你有待办事项"+job.optString("content");
			
			break;
		case 31://分配给您的新任务
			message=job.optString("member_name")+"给您分配了新任务"+job.optString("content")+"需要在"+job.optString("end_date")+"前完成";
			
			break;
		case 32://任务已延时
			message=job.optString("member_name")+"給你分配的任务"+job.optString("content")+"完成时间已经从"+job.optString("old_end_date")+"延时到"+job.optString("new_end_date")+"请按时完成";
			
			break;
		case 33://任务已完成
			message=job.optString("member_name")+"完成了任务"+job.optString("content");
			
			break;
		case 34://任务已取消
			message=job.optString("member_name")+"给你分配的任务"+job.optString("content")+"已经取消";
			
			break;
		case 35://投票
			message=job.optString("member_name")+"发起了投票";
			
			break;
		case 36://提问中提到我
			message=job.optString("member_name")+"在提问"+job.optString("content")+"提到了你";
			
			break;
		case 37://回答中提到我
			message=job.optString("member_name")+"在回答"+job.optString("content")+"中提到了你";
			
			break;
		case 38://回答了我的提问
			message=job.optString("member_name")+"回答了你的提问"+job.optString("content");
			
			break;
		case 39://评论了我的回答
			message=job.optString("member_name")+"评论了你的回答";
			
			break;
		case 40://评论中提到我
			message=job.optString("member_name")+"在有问有答评论中提到了你";
			
			break;
			
		case 45://消息
			message=job.optString("member_name")+"在"+job.optString("add_date")+"给你发了消息";
			break;
		case 46://工单
			message=job.optString("member_name")+"在"+job.optString("add_date")+"给你派发了工单";
			break;
		case 47://工单状态
			// active 1 gives the read wording and 2 the completed wording. Any other value, or a
			// missing key read as 0, leaves the message empty.
			if(job.optInt("active")==1){
				message=job.optString("member_name")+"在"+job.optString("add_date")+"阅读了你派发的工单"+job.optString("ticket_id");
			}else if(job.optInt("active")==2){
				message=job.optString("member_name")+"在"+job.optString("add_date")+"完成了你派发的工单"+job.optString("ticket_id");
			}
			break;
		case 48://消息已删除
			
			message=job.optString("member_name")+job.optString("delete_date")+"删除了给你发的消息"+job.optString("content");
			break;
		case 49://外勤申请
			message="我的外勤申请已被";
			// Same type-to-status mapping as cases 10 to 13 but with no default branch, which
			// changes nothing: an unmatched type still leaves just the prefix.
			switch (job.optInt("type")) {
			case 1://同意
				message+=job.optString("leave_member_name")+"最终审核通过";
				break;
			case 2://不同意
				message+=job.optString("leave_member_name")+"拒绝";
				break;
			case 3://审核中
				message+=job.optString("leave_member_name")+"审核中";
				break;
			case 4://审核通过
				message+=job.optString("leave_member_name")+"审核通过";
				break;
			}
			break;
		case 50://日报已被评论
			message=job.optString("member_name")+"评论了你的日报";
			break;
		case 51://周报已被评论
			message=job.optString("member_name")+"评论了你的周报";
			break;
		case 52://日报中被回复
			message=job.optString("report_member_name")+"在日报中回复了你";
			break;
		case 53://周报中被回复
			message=job.optString("report_member_name")+"在周报中回复了你";
			break;
		case 54://项目任务
			// The member name is written first and each type appends the rest, so an unknown type
			// returns the bare name.
			message=job.optString("member_name");
			switch (job.optInt("type")) {
			case 1://分配了任务
				message+="在"+job.optString("projcet_name")+"项目中给你分配了任务："+job.optString("title");
				break;
			case 2://修改了任务
				message+="修改了"+job.optString("projcet_name")+"项目中给你分配的任务："+job.optString("title");
				break;
			case 3://删除了任务
				message+="删除了"+job.optString("projcet_name")+"项目中给你分配的任务："+job.optString("title");
				break;
			case 4://完成了任务
				message+="完成了"+job.optString("projcet_name")+"项目中你分配的任务："+job.optString("title");
				break;
			case 5://发布了项目动态
				message+="在"+job.optString("projcet_name")+"项目中发布了项目动态："+job.optString("title");
				break;
			case 6://评论了项目动态
				message+="在"+job.optString("projcet_name")+"项目评论了项目动态："+job.optString("title");
				break;
			
			}
			break;
			
		case 55://项目共享
			
			message=job.optString("member_name")+"给你共享了项目："+job.optString("projcet_name");
			break;
		case 56:
			
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被退回，需要重新编辑";
			switch (appId) {
			default:
				break;
			}
			break;
			
		case 57:
			// Cases 57, 58, 60 and 63 to 66 start the text with a fixed marker that labels it as a
			// fixed-asset message, and read title and the other fields with getString.
			message="*固定资产*+"+"你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已通过审核";
			
			break;
		case 58:
			message="*固定资产*+"+"你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被拒绝";
			
			break;
		case 59:
			message=job.getString("create_member_name")+"*在"+job.getString("add_date")+"发起的"+job.getString("title")+"需要你审批";
			
			break;
		case 60:
			message="*固定资产*+"+"你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被分配设备";
			
			break;
		case 61:
			message=job.getString("send_member_name")+"*在"+job.getString("add_date")+"更新了"+job.getString("start_date")+"至"+job.getString("end_date")+"的排班记录";
			
			break;
		case 62:
			message=job.getString("member_name")+"已查看了您分配的他的任务"+job.getString("content");
			
			break;
		case 63:
			message="*固定资产*+"+ "你收到了从"+job.getString("member_name")+"转移的设备"+job.getString("title");
			
			break;
		case 64:
			message="*固定资产*+"+"你收到了新分配的设备"+job.getString("title");
			
			break;
		case 65:
			message="*固定资产*+"+"你的设备"+job.getString("title")+"已被管理员收回";
			
			break;
		case 66:
			message="*固定资产*+"+"你的设备"+job.getString("title")+"已被管理员报废";
			
			break;
		case 67:
			message="*人事每日提醒*"+job.getString("send_date")+"人事提醒："+job.getString("remind_body");
			
			break;
		case 68:
			message="*催促财务报销提醒*"+job.getString("send_member_name")+"于"+job.getString("add_date")+"发起的"+job.getString("title")+"请您尽快审批";
			
			break;
		case 69://我的申请被同意
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已通过审核";
			break;
		case 70://我的申请被拒绝
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被拒绝";
			break;
		case 71:
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已通过审核";
			break;
		case 72:
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被拒绝";
			break;
		case 73:
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已通过审核";
			break;
		case 74:
			message="你在"+job.getString("add_date")+"发起的"+job.getString("title")+"已被拒绝";
			break;
		case 75://请假申请
			// Cases 75 to 79 mirror 10 to 13 and 49 but read with getString and getInt, so a
			// missing leave_member_name or type throws JSONException. The approver name is
			// appended before the switch, so an unmatched type returns the prefix plus the name.
			message="我的请假申请已被"+job.getString("leave_member_name");
			switch (job.getInt("type")) {
			case 1://同意
				message+="最终审核通过";
				break;
			case 2://不同意
				message+="拒绝";
				break;
			case 3://审核中
				message+="审核中";
				break;
			case 4://审核通过
				message+="审核通过";
				break;

			}
			break;
		case 76://加班申请
			message="我的加班申请"+job.getString("leave_member_name");
			switch (job.getInt("type")) {
			case 1://同意
				message+="最终审核通过";
				break;
			case 2://不同意
				message+="拒绝";
				break;
			case 3://审核中
				message+="审核中";
				break;
			case 4://审核通过
				message+="审核通过";
				break;

			}
			break;
		case 77://补卡申请
			message="我的补卡申请"+job.getString("leave_member_name");
			switch (job.getInt("type")) {
			case 1://同意
				message+="最终审核通过";
				break;
			case 2://不同意
				message+="拒绝";
				break;
			case 3://审核中
				message+="审核中";
				break;
			case 4://审核通过
				message+="审核通过";
				break;

			}
			break;
		
		case 78://出差申请
			message="我的出差申请"+job.getString("leave_member_name");
			switch (job.getInt("type")) {
			case 1://同意
				message+="最终审核通过";
				break;
			case 2://不同意
				message+="拒绝";
				break;
			case 3://审核中
				message+="审核中";
				break;
			case 4://审核通过
				message+="审核通过";
				break;

			}
			break;
		case 79://外勤申请
			message="我的外勤申请"+job.getString("leave_member_name");
			switch (job.getInt("type")) {
			case 1://同意
				message+="最终审核通过";
				break;
			case 2://不同意
				message+="拒绝";
				break;
			case 3://审核中
				message+="审核中";
				break;
			case 4://审核通过
				message+="审核通过";
				break;

			}
			break;
		case 80://别人的申请需要我审批
			// Same text as case 14 with type 5, but without the type check and with strict
			// getString reads.
			message=job.getString("leave_member_name")+"的"+job.getString("leave_name")+"申请需要我审批";
			
			break;
		case 81://申请已撤销
			message=job.getString("leave_member_name")+"在"+job.getString("add_time")+"申请的"+job.getString("leave_type_name")+"已撤销";
			break;
		case 82:
			message=job.getString("member_name")+"给你发送了月报";
			break;
		case 83:
			message=job.getString("member_name")+"邀请你参加会议:"+job.getString("title");
			break;
		case 84:
			message=job.getString("member_name")+"发起的会议: "+job.getString("title")+"  你已无需参加";
			break;
		case 85:
			message=job.getString("member_name")+"给你分享了：会议"+job.getString("title");
			break;
		case 86:
			message=job.getString("member_name")+"发起的会议: "+job.getString("title")+"  已撤销";
			break;
		case 87:
			message=job.getString("member_name")+"提交的: "+job.getString("title")+"  会议纪要需要你审批";
			break;
		case 88:
			message="你提交的: "+job.getString("title")+"  会议纪要已被"+job.getString("member_name")+"审批";
			break;
		case 89:
			message="你参加的会议: "+job.getString("title")+"  即将召开,请提前做好准备";
			break;
		case 90:
			message=job.getString("member_name")+"评论了"+job.getString("report_member_name")+"的月报: "+job.getString("content");
			break;
		case 91:
			message=job.getString("member_name")+"在"+job.getString("report_member_name")+"的月报中回复了你:"+job.getString("content");
			break;
			//排班记录更新
			case 92:
				// Same wording as case 61 but without the added date. enterToDetial sends both 61
				// and 92 to the same screen.
				message=job.getString("send_member_name")+"更新了"+job.getString("start_date")+"至"+job.getString("end_date")+"的排班记录";
				break;
				//申请已撤销
				case 93:
					// Shorter form of case 19 without the application time or hour count, and
					// every field here is required.
					message=job.getString("send_member_name")+"申请的"+job.getString("leave_type_name")+job.getString("action_start_time")+"至"+job.getString("action_end_time")+"已撤销";
					break;

		default:
			break;
		}
		// Unless an exception was thrown, this is never null: it is either the text built above or
		// the empty starting value.
		return message;
	}
	
	/**
	 * 
	 * @param appId  应用id 
	 * @param subid 消息id
	 * @param content 消息内容（json）
	 * @return 跳转详情页的Intent
	 * @throws Exception
	 */
	public static Intent enterToDetial(Activity act,int appId,int subid,String content) throws Exception{
		// Parsed the same way as in getMessage. Only sub-types 15 and 20 read it, so those two
		// need a non-empty payload.
		JSONObject job=null;
		if(content!=null&&!content.equals("")){
			job=new JSONObject(content);
		}
		// Returned as is for any sub-type with no branch below. Callers then get an Intent with no
		// target component rather than null.
		Intent intent=new Intent();
		// The range checks run before the chain below. Sub-types 10 to 14 go to the ClockingAct in
		// the act.clocking package, with the sub-type passed as the subId extra.
		if(subid>=10&&subid<=14){
			intent.setClass(act, ClockingAct.class);
			intent.putExtra("subId", subid);
			return intent;
		}
		// Sub-types 75 to 80 go to the ClockingAct in the kaoqin package, a different class with
		// the same simple name, again with the sub-type as subId.
		if(subid>=75&&subid<=80){// 新版考勤
			intent.setClass(act, cn.com.pelrovio.projectk.act.kaoqin.ClockingAct.class);
			intent.putExtra("subId", subid);
			return intent;
		}
		if(subid==15){
			// Builds a notice entry from announce_id, add_date and title and passes it as
			// NoticeBean, with the sender name as a separate extra. getString throws if any of
			// these keys or send_member_name is missing.
			Noticeslist_bean n=new Noticeslist_bean();
			n.setAnnounce_id(job.getString("announce_id"));
			n.setCreate_date(job.getString("add_date"));
			n.setTitle(job.getString("title"));
			intent.putExtra("NoticeBean", n);
			intent.putExtra("sendMemberName", job.getString("send_member_name"));
			intent.setClass(act, NoticeDetialAct.class);
			return intent;
		}else if(subid==16){
			// No extras and no early return here: control reaches the final return with only the
			// target class set.
			intent.setClass(act, ContactsAct.class);
		}else if(subid==20){
			intent.setClass(act, SalarysheetDetialAct.class);
			// The salary sheet screen gets only wage_id, and a missing key throws JSONException.
			intent.putExtra("wage_id", job.getString("wage_id"));
			return intent;
		}else if(subid==26){
			intent.setClass(act, ScheduleActivity.class);
			return intent;
			
		}else if(subid==45){
			intent.setClass(act, LegWorkActivity.class);
			// Sub-types 45 and 46 open the same screen and differ only in the action extra, which
			// carries the sub-type value.
			intent.putExtra("action", 45);
			return intent;
		}else if(subid==46){
			intent.setClass(act, LegWorkActivity.class);
			intent.putExtra("action", 46);
			return intent;
		}else if(subid==61||subid==92){//更新排班记录
			// Both 61 and 92 send subId 92, so the target sees one value for either sub-type. For
			// example, a sub-type 61 notification still arrives as subId 92.
			intent.putExtra("subId", 92);
			intent.setClass(act, cn.com.pelrovio.projectk.act.kaoqin.ClockingAct.class);
			return intent;
		}
		
		// Reached for sub-type 16, which has its target set, and for every sub-type that no branch
		// above handles.
		return intent;
		
		
	}
	
	
}
