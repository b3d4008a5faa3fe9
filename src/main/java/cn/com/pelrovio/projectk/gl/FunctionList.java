/*
 * Static table of the home-screen functions: each Main_Function pairs an app id, an icon, a label
 * and the fully qualified name of the activity class to open.
 */
package cn.com.pelrovio.projectk.gl;

import cn.pelrovio.gouuse.attendance.R;
import cn.com.pelrovio.projectk.domain.Main_Function;

import java.util.Arrays;
import java.util.List;

/**
 * 首页功能区可打开的应用，f_id即消息/推送中的app_id。前三项总是显示，其余只在公司已安装该应用时显示
 */
public class FunctionList {
	/**
	 * Prefix joined to each short class name, so every entry stores a full class name as a String.
	 */
	private static final String ACT = "cn.com.pelrovio.projectk.act.";
	/**
	 * Fixed-size list from Arrays.asList: set works, add or remove throws
	 * UnsupportedOperationException. Ids are Strings here while GlobalVar keys its maps by
	 * Integer, so matching them needs a parse. Ids 3 and 23 share the 考勤 label and icon but open
	 * different activities, in line with UserInfo.kaoqin_version.
	 */
	public static List<Main_Function> fuctionlist = Arrays.asList(
			new Main_Function("1000", R.drawable.main_fuc_notice, "公告", ACT + "notice.NoticeAct"),
			new Main_Function("997", R.drawable.main_fuc_contacts, "通讯录", ACT + "contacts.ContactsAct"),
			new Main_Function("999", R.drawable.main_fuc_message, "私信", ACT + "person.PersonMessageList"),
			new Main_Function("998", R.drawable.main_fuc_schedule, "日程", ACT + "schedule.ScheduleActivity"),
			new Main_Function("3", R.drawable.main_fuc_clocking, "考勤", ACT + "clocking.ClockingAct"),
			new Main_Function("23", R.drawable.main_fuc_clocking, "考勤", ACT + "kaoqin.ClockingAct"),
			new Main_Function("9", R.drawable.main_fuc_salary, "工资条", ACT + "notice.SalarysheetAct"),
			new Main_Function("18", R.drawable.main_fuc_legwork, "外勤", ACT + "legwork.LegWorkActivity"));
}
