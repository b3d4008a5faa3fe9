/*
 * Caches the member-list JSON for each list type, and the count of uploaded phone contacts, in one
 * private SharedPreferences file. Every method is static and opens the file through
 * getPreferences. Each write is committed synchronously.
 */
package cn.com.pelrovio.projectk.act.memberselect;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 成员列表缓存（按类型存放接口返回的json）与已上传的手机联系人数
 */
public class Cakecontrol {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("members_cake", Context.MODE_PRIVATE);
	}

	/** 无缓存时返回null */
	public static String getMemberscake(Context context, int type) {
		// Each type gets its own key, so type 3 is stored under "members_3".
		return getPreferences(context).getString("members_" + type, null);
	}

	public static void setMembersCake(Context context, String json, int type) {
		getPreferences(context).edit().putString("members_" + type, json).commit();
	}

	public static void clearMembersData(Context context) {
		// Clears the whole file, which resets the contact count to -1 along with every cached
		// list.
		getPreferences(context).edit().clear().commit();
	}

	/** 未上传过手机联系人时返回-1 */
	public static int getContactCount(Context context) {
		return getPreferences(context).getInt("contact_count", -1);
	}

	public static void setContactCount(Context context, int count) {
		getPreferences(context).edit().putInt("contact_count", count).commit();
	}
}
