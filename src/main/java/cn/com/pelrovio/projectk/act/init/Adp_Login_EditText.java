/*
 * Shows each remembered login name in the login_adp_name text view of init_login_adp_item.
 * Matching as the user types is left to ArrayAdapter's built-in filter.
 */
package cn.com.pelrovio.projectk.act.init;

import android.content.Context;
import android.widget.ArrayAdapter;

import cn.pelrovio.gouuse.attendance.R;

import java.util.ArrayList;

/**
 * 登录名输入框的下拉提示：记住的用户名中以已输入内容开头的（不分大小写），由ArrayAdapter的过滤完成
 */
public class Adp_Login_EditText extends ArrayAdapter<String> {

	public Adp_Login_EditText(Context context, ArrayList<String> names) {
		super(context, R.layout.init_login_adp_item, R.id.login_adp_name, names);
	}
}
