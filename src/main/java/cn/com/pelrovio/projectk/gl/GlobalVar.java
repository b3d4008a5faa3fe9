/*
 * Process-wide static state: login and refresh flags, the signed-in user's profile in UserInfo,
 * and app id tables for names and label colours, filled once in the static initializer. The screen
 * helpers read the context's display metrics on each call. UserInfo.insertData overwrites every
 * public UserInfo field from one JSON object and keeps that object's text so a repeated identical
 * payload can be detected. Nothing here is synchronized.
 */
package cn.com.pelrovio.projectk.gl;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;

import cn.com.pelrovio.projectk.domain.Member_id_info;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 全局状态：当前用户信息、应用名称和标签颜色、跨界面的刷新标记。
 */
public class GlobalVar {
	public static boolean IS_LOGIN_SUCCESS;
	public static String USER_EMAIL = "";
	/**
	 * 提交补卡后置为true，考勤记录回到前台时重新加载一次
	 */
	public static boolean CLOCKING_WORK_RECORD_REFRESH;
	/**
	 * 有日历查看权限的成员
	 */
	public static ArrayList<Member_id_info> calendarAuthMembers;
	/**
	 * 应用id对应的名称和标签颜色（公告1000、群组997、日程998、私信999是客户端换算的id）
	 */
	public static final Map<Integer, String> APPNAMES = new HashMap<Integer, String>();
	/**
	 * Same keys as APPNAMES; colours are stored already parsed to ARGB ints.
	 */
	public static final Map<Integer, Integer> APPCOLORS = new HashMap<Integer, Integer>();
	static {
		addApp(2, "培训", "#FF8E44AD");
		addApp(3, "考勤", "#FF2E7D32");
		addApp(4, "知识库", "#FF00838F");
		addApp(9, "工资条", "#FFEF6C00");
		addApp(16, "问答", "#FF6D4C41");
		addApp(18, "外勤", "#FF1565C0");
		addApp(20, "审批", "#FFC62828");
		addApp(23, "考勤", "#FF2E7D32");
		addApp(997, "群组", "#FF00897B");
		addApp(998, "日程", "#FF3949AB");
		addApp(999, "私信", "#FFD81B60");
		addApp(1000, "公告", "#FFF9A825");
	}

	/**
	 * Color.parseColor throws IllegalArgumentException on a malformed string; since this runs from
	 * the static initializer, that would make GlobalVar fail to initialize.
	 */
	private static void addApp(int appId, String name, String color) {
		APPNAMES.put(appId, name);
		APPCOLORS.put(appId, Color.parseColor(color));
	}

	/**
	 * 屏幕的{宽, 高}（像素）
	 */
	public static int[] getSCREEN(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// widthPixels and heightPixels follow the current orientation, so the pair swaps when the
		// screen rotates.
		return new int[] { dm.widthPixels, dm.heightPixels };
	}

	/**
	 * 1dp对应的像素数
	 */
	public static float getPx(Context context) {
		// The dp-to-px factor, e.g. 2.0 on an xhdpi screen, where 16dp is 32px.
		return context.getResources().getDisplayMetrics().density;
	}

	/**
	 * 当前登录用户（member/getUserInfo的data）。字段名的小写即JSON的键；字符串默认""。
	 */
	public static class UserInfo {
		public static String member_id = "";
		public static String member_name = "";
		public static String avatar = "";
		public static String backgroud = "";
		public static String account = "";
		public static String birthday = "";
		public static String department_name = "";
		public static String details = "";
		public static String email = "";
		public static String mobile = "";
		public static String nickname = "";
		public static String position_name = "";
		public static String qq = "";
		public static String sex = "";
		public static String weibo = "";
		public static String weixin = "";
		public static String exp = "";
		public static String score = "";
		/**
		 * 1：外勤人员
		 */
		public static int IS_OUTWROK;
		/**
		 * 1：排班（动态考勤）人员
		 */
		public static int IS_KAOQIN_DYNAMICALLY_MEMBER;
		/**
		 * 公司使用的考勤版本：1为act.clocking，2为act.kaoqin
		 */
		public static int kaoqin_version;
		/**
		 * 1：有下属
		 */
		public static int junior;
		/**
		 * 1：可以发布公告
		 */
		public static int announce_create;
		/**
		 * Raw JSON text of the last payload; null until the first insertData.
		 */
		private static String mLastData;

		/**
		 * 用JSON填充全部字段，缺少的键取""或0。
		 * 
		 * @return 这份数据与上次填入的完全相同时为true（界面无需刷新）
		 */
		public static boolean insertData(JSONObject data) {
			try {
				// getFields returns only public fields, so the private mLastData is skipped, and
				// every public field, the int flags included, is overwritten on each call.
				for (Field field : UserInfo.class.getFields()) {
					// The JSON key is the lowercased field name, e.g. IS_KAOQIN_DYNAMICALLY_MEMBER
					// reads is_kaoqin_dynamically_member.
					String key = field.getName().toLowerCase();
					if (field.getType() == String.class) {
						// isNull is true for a missing key and for an explicit JSON null, so both
						// become "" instead of the text "null" that optString would return for
						// JSON null.
						field.set(null, data.isNull(key) ? "" : data.optString(key));
					} else {
						// Every non-String field is treated as an int; optInt turns a numeric
						// string like "1" into 1 and gives 0 for a missing or non-numeric value.
						field.setInt(null, data.optInt(key));
					}
				}
			} catch (IllegalAccessException e) {
				// Public fields don't normally raise this, so it is rethrown unchecked.
				throw new IllegalStateException(e);
			}
			// Fields are written before this check, so they are refreshed even when the result is
			// true. The comparison is on serialized text, so equal values in a different key order
			// count as different; on the first call mLastData is null and the result is false.
			boolean same = data.toString().equals(mLastData);
			mLastData = data.toString();
			return same;
		}
	}
}
