/*
 * Deletes the stored Person rows through DbHelper, using mSchedulUtils from the application
 * object, so the context's application must be a BaseApplication or the cast throws
 * ClassCastException.
 */
package cn.com.pelrovio.projectk.util;

import android.content.Context;

import cn.com.pelrovio.projectk.BaseApplication;
import cn.com.pelrovio.projectk.act.schedule.DbHelper;
import cn.com.pelrovio.projectk.domain.Person;

import com.lidroid.xutils.exception.DbException;

public class DbUtil {

	/** 删除成员表 */
	public static void deletePersonsTable(Context context) throws DbException {
		DbHelper.deleteData(((BaseApplication) context.getApplicationContext()).mSchedulUtils, Person.class);
	}
}
