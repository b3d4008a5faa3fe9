// Stand-in for xUtils 2's WhereBuilder: one "column op ?" condition and its bound value.
package com.lidroid.xutils.db.sqlite;

/**
 * One condition only, with no and() or or() chaining as in xUtils.
 */
public class WhereBuilder {
	public final String clause;
	public final String[] args;

	private WhereBuilder(String clause, String[] args) {
		this.clause = clause;
		this.args = args;
	}

	/** e.g. b("id", "=", 5); a boolean value is compared as 1 or 0, as DbUtils stores it. */
	public static WhereBuilder b(String columnName, String op, Object value) {
		String arg = value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
		return new WhereBuilder("\"" + columnName + "\" " + op + " ?", new String[] { arg });
	}
}
