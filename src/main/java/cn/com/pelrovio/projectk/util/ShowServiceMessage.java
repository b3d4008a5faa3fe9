/*
 * Turns a server error code into a fixed text from a SparseArray that is filled once when the
 * class loads.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;
import android.util.SparseArray;
import android.widget.Toast;

/**
 * 把服务器返回的错误码转成提示文字并弹出
 */
public class ShowServiceMessage {
	private static final SparseArray<String> MESSAGES = new SparseArray<String>();
	static {
		MESSAGES.put(10001, "参数错误");
		MESSAGES.put(10002, "登录已失效，请重新登录");
		MESSAGES.put(10003, "用户名或密码错误");
		MESSAGES.put(10004, "该账号已被停用");
		MESSAGES.put(10005, "该手机号未注册");
		MESSAGES.put(10006, "验证码错误或已过期");
		MESSAGES.put(10007, "请选择公司");
		MESSAGES.put(10008, "没有操作权限");
		MESSAGES.put(10009, "数据不存在或已被删除");
		MESSAGES.put(10010, "操作过于频繁，请稍后再试");
	}

	public static void Show(Context context, String code) {
		// Only codes of 1 to 9 digits are parsed, which always fits in an int. A null, non-numeric
		// or unlisted code such as "20001" falls back to the generic text with the raw code
		// appended.
		String message = code != null && code.matches("\\d{1,9}") ? MESSAGES.get(Integer.parseInt(code)) : null;
		Toast.makeText(context, message != null ? message : "操作失败（错误码：" + code + "）", Toast.LENGTH_SHORT).show();
	}
}
