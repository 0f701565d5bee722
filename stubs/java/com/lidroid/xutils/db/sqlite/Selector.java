// Stand-in for xUtils' Selector (not the library): table, WHERE, order and limit of a DbUtils query.
package com.lidroid.xutils.db.sqlite;

public class Selector {

	private final Class<?> entityType;
	private final WhereBuilder where = new WhereBuilder();
	private String orderBy;
	private int limit = -1;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public Selector where(String column, String op, Object value) {
		return and(column, op, value);
	}

	public Selector and(String column, String op, Object value) {
		where.and(column, op, value);
		return this;
	}

	public Selector and(WhereBuilder other) {
		where.and(other);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = column + (desc ? " DESC" : " ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	/** The SELECT statement for the given table; its ? values come from getArgs(). */
	public String toSql(String table) {
		return "SELECT * FROM " + table + (where.getSql().isEmpty() ? "" : " WHERE " + where.getSql())
				+ (orderBy != null ? " ORDER BY " + orderBy : "") + (limit >= 0 ? " LIMIT " + limit : "");
	}

	public String[] getArgs() {
		return where.getArgs();
	}
}
