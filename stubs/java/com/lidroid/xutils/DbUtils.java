// Stand-in for xUtils' DbUtils (not the library): stores plain objects in SQLite, a table per class, values as ? parameters.
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table = the class's simple name; columns = its non-static, non-transient fields (and its
 * superclasses') of type String, int, long, boolean, float, double (boxed too) or an enum, named
 * as the fields; the field "id" is the autoincrement key.
 */
public class DbUtils {

	private static DbUtils instance;

	private final Context context;
	private final SQLiteDatabase db;
	private final Map<Class<?>, List<Field>> columns = new HashMap<Class<?>, List<Field>>();

	private DbUtils(Context context) {
		this.context = context;
		db = context.openOrCreateDatabase("xUtils.db", Context.MODE_PRIVATE, null);
	}

	/** The one default database of the application. */
	public static synchronized DbUtils create(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.context != app) {
			instance = new DbUtils(app);
		}
		return instance;
	}

	/** Inserts the object and sets the new key on its id field. */
	public synchronized void saveBindingId(Object entity) throws DbException {
		try {
			List<Field> fields = columnsOf(entity.getClass());
			StringBuilder names = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			for (Field f : fields) {
				if (!f.getName().equals("id")) {
					names.append(args.isEmpty() ? "" : ",").append(f.getName());
					marks.append(args.isEmpty() ? "?" : ",?");
					args.add(WhereBuilder.toDb(f.get(entity)));
				}
			}
			SQLiteStatement st = db.compileStatement("INSERT INTO " + entity.getClass().getSimpleName() + " ("
					+ names + ") VALUES (" + marks + ")");
			for (int i = 0; i < args.size(); i++) {
				DatabaseUtils.bindObjectToProgram(st, i + 1, args.get(i));
			}
			long id = st.executeInsert();
			st.close();
			Field idField = idField(fields);
			if (idField != null) {
				idField.set(entity, idField.getType() == long.class ? (Object) id : (Object) (int) id);
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized void saveBindingIdAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				saveBindingId(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Writes the named columns to the row with the object's id. */
	public synchronized void update(Object entity, String... updateColumns) throws DbException {
		try {
			List<Field> fields = columnsOf(entity.getClass());
			// With no column names, the SET list stays empty and the statement fails as a
			// DbException, whereas xUtils then updates every column.
			List<String> wanted = Arrays.asList(updateColumns);
			StringBuilder sets = new StringBuilder();
			List<Object> args = new ArrayList<Object>();
			for (Field f : fields) {
				if (wanted.contains(f.getName())) {
					sets.append(sets.length() > 0 ? "," : "").append(f.getName()).append("=?");
					args.add(WhereBuilder.toDb(f.get(entity)));
				}
			}
			args.add(idField(fields).get(entity));
			db.execSQL("UPDATE " + entity.getClass().getSimpleName() + " SET " + sets + " WHERE id=?",
					args.toArray());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Deletes the row with the object's id. */
	public synchronized void delete(Object entity) throws DbException {
		try {
			Object id = idField(columnsOf(entity.getClass())).get(entity);
			db.execSQL("DELETE FROM " + entity.getClass().getSimpleName() + " WHERE id=?", new Object[] { id });
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * A null where fails here as a DbException and an empty one gives invalid SQL, whereas xUtils
	 * deletes every row when no condition is given.
	 */
	public synchronized void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		try {
			columnsOf(entityType);
			db.execSQL("DELETE FROM " + entityType.getSimpleName() + " WHERE " + where.getSql(),
					where.getArgs());
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** The first match, or null. */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	@SuppressWarnings("unchecked")
	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		List<T> list = new ArrayList<T>();
		Class<?> type = selector.getEntityType();
		try {
			List<Field> fields = columnsOf(type);
			Cursor c = db.rawQuery(selector.toSql(type.getSimpleName()), selector.getArgs());
			try {
				while (c.moveToNext()) {
					Object entity = type.getDeclaredConstructor().newInstance();
					for (Field f : fields) {
						Object value = read(c, c.getColumnIndex(f.getName()), f.getType());
						if (value != null) {
							f.set(entity, value);
						}
					}
					list.add((T) entity);
				}
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
		return list;
	}

	/** The stored fields of the class; makes its table on first use. */
	private List<Field> columnsOf(Class<?> type) {
		List<Field> fields = columns.get(type);
		if (fields != null) {
			return fields;
		}
		fields = new ArrayList<Field>();
		// The table is named by the simple class name, whereas xUtils, without a @Table
		// annotation, uses the full class name with dots turned into underscores.
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + type.getSimpleName()
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Class<?> t = type; t != Object.class; t = t.getSuperclass()) {
			for (Field f : t.getDeclaredFields()) {
				String sqlType = sqlType(f.getType());
				if ((f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0 || sqlType == null) {
					continue;
				}
				f.setAccessible(true);
				fields.add(f);
				if (!f.getName().equals("id")) {
					sql.append(',').append(f.getName()).append(' ').append(sqlType);
				}
			}
		}
		db.execSQL(sql.append(')').toString());
		columns.put(type, fields);
		return fields;
	}

	private static Field idField(List<Field> fields) {
		for (Field f : fields) {
			if (f.getName().equals("id")) {
				return f;
			}
		}
		return null;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class || t.isEnum()) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
				|| t == Boolean.class) {
			return "INTEGER";
		}
		return t == float.class || t == Float.class || t == double.class || t == Double.class ? "REAL" : null;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object read(Cursor c, int i, Class<?> t) {
		if (c.isNull(i)) {
			return null;
		}
		if (t == String.class) {
			return c.getString(i);
		}
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		if (t == double.class || t == Double.class) {
			return c.getDouble(i);
		}
		return Enum.valueOf((Class) t, c.getString(i));
	}
}
