/*
 * Static helpers around an xUtils DbUtils handle that save, load, update and delete entities, with
 * shortcuts for Event rows. Each load and delete helper first calls tableExist. When the class has
 * no table yet, loads return null and deletes do nothing, so null means "never stored". Save,
 * update and raw-query helpers call DbUtils directly. The generic loaders cast to whatever T the
 * caller assigns, so a wrong target type fails at the caller's assignment.
 */
package cn.com.pelrovio.projectk.act.schedule;

import android.database.Cursor;
import android.util.Log;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.List;

public class DbHelper {

	/**
	 * 更新日程信息
	 * @param event
	 * @throws DbException
	 */
	public static void updateEventInfo(DbUtils dbUtils, Event event,
			String columnName) throws DbException {
		// columnName is passed on as the list of columns to write. Only those columns of event
		// are updated.
		DbHelper.updateData(dbUtils, event, columnName);
	}

	/**
	 * 删除日程
	 * @param dbUtils
	 * @param id
	 * @throws DbException
	 */
	public static void deleteEvent(DbUtils dbUtils, int id) throws DbException {
		// Builds the condition id = id through deleteDataByCondition, so nothing happens while the
		// Event table does not exist.
		DbHelper.deleteDataByCondition(dbUtils, Event.class, "id", "=", id);
	}

	/**
	 * 删除所有日程
	 * @param dbUtils
	 * @throws DbException
	 */
	public static void deleteAllEvent(DbUtils dbUtils) throws DbException {
		// Removes every stored event row. A missing table is skipped rather than raising.
		DbHelper.deleteData(dbUtils, Event.class);
	}

	public static boolean tableExist(DbUtils dbUtils, Class<?> classType)
			throws DbException {
		return dbUtils.tableIsExist(classType);
	}

	public static void saveOrUpdateData2Db(DbUtils dbUtils, Object obj)
			throws DbException {
		dbUtils.saveOrUpdate(obj);
	}

	public static void saveOrUpdateData2Db(DbUtils dbUtils, List<?> listData)
			throws DbException {
		dbUtils.saveOrUpdateAll(listData);
	}

	/**
	 * Returns the DbUtils cursor unchanged. The caller owns it and must close it.
	 */
	public static Cursor exeSQL(DbUtils dbUtils, String sql) throws DbException {
		Cursor cursor = dbUtils.execQuery(sql);
		if (cursor != null) {
			return cursor;
		}
		return null;
	}

	/**
	 * Loads every row of the class. A null result means the table was never created.
	 */
	public static <T> T loadListDataFromDb(DbUtils dbUtils, Class<?> classType)
			throws DbException {
		if (!tableExist(dbUtils, classType)) {
			return null;
		}
		return (T) dbUtils.findAll(classType);
	}

	public static <T> T loadObjDataFromDB(DbUtils dbUtils, Class<?> classType)
			throws DbException {
		if (!tableExist(dbUtils, classType)) {
			return null;
		}
		return (T) dbUtils.findFirst(classType);
	}

	/**
	 * symbol is the operator text handed to WhereBuilder, for example "=" as deleteEvent uses.
	 * Only the first matching row is returned.
	 */
	public static <T> T loadObjDataFromDBByCondition(DbUtils dbUtils,
			Class<?> classType, String columNanme, String symbol,
			Object columnValue) throws DbException {
		if (!tableExist(dbUtils, classType)) {
			return null;
		}
		return (T) dbUtils.findFirst(classType,
				WhereBuilder.b(columNanme, symbol, columnValue));
	}

	public static void deleteData(DbUtils dbUtils, Class<?> classType)
			throws DbException {
		if (tableExist(dbUtils, classType)) {
			dbUtils.deleteAll(classType);
		}
	}

	public static void deleteDataByCondition(DbUtils dbUtils,
			Class<?> classType, String columNanme, String symbol,
			Object columnValue) throws DbException {
		if (tableExist(dbUtils, classType)) {
			dbUtils.delete(classType,
					WhereBuilder.b(columNanme, symbol, columnValue));
		}
	}

	public static <T> T loadListDataFromDb(DbUtils dbUtils, Class<?> classType,
			String columNanme, String symbol, Object columnValue)
			throws DbException {
		if (!tableExist(dbUtils, classType)) {
			Log.i("zj", "table is not exist");
			return null;
		}
		return (T) dbUtils.findAll(classType,
				WhereBuilder.b(columNanme, symbol, columnValue));
	}

	/**
	 * The varargs names limit the update to those columns. Passing none leaves the choice of
	 * columns to DbUtils.update.
	 */
	public static <T> void updateData(DbUtils dbUtils, T t,
			String... ColumnNames) throws DbException {
		dbUtils.update(t, ColumnNames);
	}

}
