// Stand-in for xUtils 2's DbUtils: objects in SQLite, one table per class (its full name, '.' as '_'), keyed by the field "id".
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Columns are the fields of int, long, boolean (stored as 1/0) and String types that are not static or transient. */
public class DbUtils {
	private final SQLiteDatabase mDb;

	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private DbUtils(SQLiteDatabase db) {
		mDb = db;
	}

	/** Opens (or creates) the database; an existing one of another version is first handed to the listener. */
	public static DbUtils create(Context context, String dbName, int dbVersion, DbUpgradeListener listener) {
		DbUtils db = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
		int old = db.mDb.getVersion();
		if (old != dbVersion) {
			// With no listener an old database keeps its tables, unlike xUtils, which drops them
			// all through dropDb when no upgrade listener is set.
			if (old != 0 && listener != null)
				listener.onUpgrade(db, old, dbVersion);
			db.mDb.setVersion(dbVersion);
		}
		return db;
	}

	/** Drops every table. */
	public void dropDb() throws DbException {
		List<String> tables = new ArrayList<String>();
		Cursor c = query("SELECT name FROM sqlite_master WHERE type = 'table'"
				+ " AND name NOT IN ('android_metadata', 'sqlite_sequence')");
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		for (String t : tables)
			exec("DROP TABLE \"" + t + "\"");
	}

	public boolean tableIsExist(Class<?> entityType) throws DbException {
		Cursor c = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?", table(entityType));
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	/** Inserts, or replaces the row of the same id (the app's entities carry the server's id). */
	public void saveOrUpdate(Object entity) throws DbException {
		String table = ensureTable(entity.getClass());
		try {
			mDb.insertWithOnConflict(table, null, values(entity, null), SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public void saveOrUpdateAll(List<?> entities) throws DbException {
		mDb.beginTransaction();
		try {
			for (Object e : entities)
				saveOrUpdate(e);
			mDb.setTransactionSuccessful();
		} finally {
			mDb.endTransaction();
		}
	}

	/** Writes the given columns (all when none are given) to the row of the entity's id. */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		String table = ensureTable(entity.getClass());
		ContentValues cv = values(entity, updateColumnNames.length == 0 ? null : Arrays.asList(updateColumnNames));
		String id = values(entity, Arrays.asList("id")).getAsString("id");
		cv.remove("id");
		try {
			mDb.update(table, cv, "\"id\" = ?", new String[] { id });
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	public Cursor execQuery(String sql) throws DbException {
		return query(sql);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return find(entityType, null, "");
	}

	public <T> List<T> findAll(Class<T> entityType, WhereBuilder where) throws DbException {
		return find(entityType, where, "");
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return findFirst(entityType, null);
	}

	/** The first matching row, or null. */
	public <T> T findFirst(Class<T> entityType, WhereBuilder where) throws DbException {
		List<T> list = find(entityType, where, " LIMIT 1");
		return list.isEmpty() ? null : list.get(0);
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null);
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		String table = ensureTable(entityType);
		try {
			mDb.delete(table, where == null ? null : where.clause, where == null ? null : where.args);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	/**
	 * A missing table is created here, so findAll then gives an empty list, where xUtils returns
	 * null without creating the table.
	 */
	private <T> List<T> find(Class<T> type, WhereBuilder where, String limit) throws DbException {
		String sql = "SELECT * FROM \"" + ensureTable(type) + "\"" + (where == null ? "" : " WHERE " + where.clause) + limit;
		Cursor c = query(sql, where == null ? null : where.args);
		List<T> list = new ArrayList<T>();
		try {
			Constructor<T> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			List<Field> fields = columns(type);
			while (c.moveToNext()) {
				T t = ctor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i))
						f.set(t, read(c, i, f.getType()));
				}
				list.add(t);
			}
		} catch (ReflectiveOperationException e) {
			throw new DbException(e);
		} finally {
			c.close();
		}
		return list;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class)
			return c.getString(i);
		if (t == boolean.class || t == Boolean.class)
			return c.getInt(i) != 0;
		if (t == int.class || t == Integer.class)
			return c.getInt(i);
		return c.getLong(i);
	}

	/** Column values as text (SQLite stores them by the column's type); only the named ones when names is not null. */
	private static ContentValues values(Object entity, List<String> names) throws DbException {
		ContentValues cv = new ContentValues();
		try {
			for (Field f : columns(entity.getClass())) {
				if (names != null && !names.contains(f.getName()))
					continue;
				Object v = f.get(entity);
				cv.put(f.getName(), v == null ? null : v instanceof Boolean ? ((Boolean) v ? "1" : "0") : v.toString());
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
		return cv;
	}

	private String ensureTable(Class<?> type) throws DbException {
		String table = table(type);
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
		for (Field f : columns(type)) {
			String sqlType = sqlType(f.getType());
			sb.append('"').append(f.getName()).append("\" ").append(sqlType);
			if (f.getName().equals("id"))
				sb.append(" PRIMARY KEY");
			sb.append(',');
		}
		sb.setCharAt(sb.length() - 1, ')');
		exec(sb.toString());
		return table;
	}

	private static String table(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null)
					continue;
				f.setAccessible(true);
				list.add(f);
			}
		return list;
	}

	/**
	 * Fields of float, double, Date and other types get no column: they are never stored and stay
	 * at their defaults when read, unlike xUtils, which also stores those types.
	 */
	private static String sqlType(Class<?> t) {
		if (t == String.class)
			return "TEXT";
		if (t == int.class || t == long.class || t == boolean.class || t == Integer.class || t == Long.class
				|| t == Boolean.class)
			return "INTEGER";
		return null;
	}

	private void exec(String sql) throws DbException {
		try {
			mDb.execSQL(sql);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}

	private Cursor query(String sql, String... args) throws DbException {
		try {
			return mDb.rawQuery(sql, args);
		} catch (SQLException e) {
			throw new DbException(e);
		}
	}
}
