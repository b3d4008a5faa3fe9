package cn.com.pelrovio.projectk.act.schedule;

import android.database.Cursor;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

/**
 * Static wrappers around DbUtils. If the table for the class does not exist yet, reads return null
 * and deletes do nothing.
 */
public class DbHelper {

	/**
	 * 更新日程信息
	 * @param userInfo
	 * @throws DbException
	 */
	public static void updateEventInfo(DbUtils aQuery, Event userInfo,
			String whereColum) throws DbException {
		// whereColum is passed on as the list of columns to write. Only those columns of userInfo
		// are updated.
		DbHelper.updateData(aQuery, userInfo, whereColum);
	}

	/**
	 * 删除日程
	 * @param aQuery
	 * @param id
	 * @throws DbException
	 */
	public static void deleteEvent(DbUtils aQuery, int id) throws DbException {
		DbHelper.deleteDataByCondition(aQuery, Event.class, "id", "=", id);
	}

	/**
	 * 删除所有日程
	 * @param aQuery
	 * @throws DbException
	 */
	public static void deleteAllEvent(DbUtils aQuery) throws DbException {
		DbHelper.deleteData(aQuery, Event.class);
	}

	public static boolean tableExist(DbUtils aQuery, Class<?> classType)
			throws DbException {
		return aQuery.tableIsExist(classType);
	}

	public static void saveOrUpdateData2Db(DbUtils aQuery, Object obj)
			throws DbException {
		aQuery.saveOrUpdate(obj);
	}

	public static void saveOrUpdateData2Db(DbUtils aQuery, List<?> listData)
			throws DbException {
		aQuery.saveOrUpdateAll(listData);
	}

	/**
	 * Returns the cursor from execQuery, null included. It is not closed here.
	 */
	public static Cursor exeSQL(DbUtils aQuery, String sql) throws DbException {
		Cursor cursor = aQuery.execQuery(sql);
		if (cursor != null) {
			return cursor;
		}
		return null;
	}

	/**
	 * T is an unchecked cast. The caller must assign the result to a List of classType, or a
	 * ClassCastException is thrown where it is used.
	 */
	public static <T> T loadListDataFromDb(DbUtils aQuery, Class<?> classType)
			throws DbException {
		if (!tableExist(aQuery, classType)) {
			return null;
		}
		return (T) aQuery.findAll(classType);
	}

	public static <T> T loadObjDataFromDB(DbUtils aQuery, Class<?> classType)
			throws DbException {
		if (!tableExist(aQuery, classType)) {
			return null;
		}
		return (T) aQuery.findFirst(classType);
	}

	public static <T> T loadObjDataFromDBByCondition(DbUtils aQuery,
			Class<?> classType, String columNanme, String symbol,
			Object columnValue) throws DbException {
		if (!tableExist(aQuery, classType)) {
			return null;
		}
		return (T) aQuery.findFirst(classType,
				WhereBuilder.b(columNanme, symbol, columnValue));
	}

	public static void deleteData(DbUtils aQuery, Class<?> classType)
			throws DbException {
		if (tableExist(aQuery, classType)) {
			aQuery.deleteAll(classType);
		}
	}

	public static void deleteDataByCondition(DbUtils aQuery,
			Class<?> classType, String columNanme, String symbol,
			Object columnValue) throws DbException {
		if (tableExist(aQuery, classType)) {
			aQuery.delete(classType,
					WhereBuilder.b(columNanme, symbol, columnValue));
		}
	}

	/**
	 * Same as the unfiltered load, but with a single condition, e.g. ("id", "=", 5).
	 */
	public static <T> T loadListDataFromDb(DbUtils aQuery, Class<?> classType,
			String columNanme, String symbol, Object columnValue)
			throws DbException {
		if (!tableExist(aQuery, classType)) {
			Log.i("zj", "table is not exist");
			return null;
		}
		return (T) aQuery.findAll(classType,
				WhereBuilder.b(columNanme, symbol, columnValue));
	}

	public static <T> void updateData(DbUtils aQuery, T t,
			String... ColumnNames) throws DbException {
		aQuery.update(t, ColumnNames);
	}

}
