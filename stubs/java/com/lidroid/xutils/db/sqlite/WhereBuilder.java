// Stand-in for xUtils' WhereBuilder (not the library): a WHERE clause whose values are bound as ? parameters.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	/** op is an SQL comparison ("=", "!=", "<", ">", "<=", ">=", "like"). */
	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append(column);
		if (value == null) {
			sql.append("!=".equals(op) ? " IS NOT NULL" : " IS NULL");
		} else {
			sql.append(' ').append(op).append(" ?");
			args.add(String.valueOf(toDb(value)));
		}
		return this;
	}

	WhereBuilder and(WhereBuilder other) {
		if (sql.length() > 0) {
			sql.append(" AND ");
		}
		sql.append('(').append(other.sql).append(')');
		args.addAll(other.args);
		return this;
	}

	public String getSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[0]);
	}

	/** A value as stored: booleans as 1/0, enums by name. */
	public static Object toDb(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value ? 1L : 0L;
		}
		return value instanceof Enum ? ((Enum<?>) value).name() : value;
	}
}
