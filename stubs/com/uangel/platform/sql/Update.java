/*
 * Stand-in for the platform library's Update (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.sql;

public class Update extends Statement {

	public Update(String tableName) {
		super(tableName);
	}

	@Override
	public String toSqlString() {
		StringBuilder sets = new StringBuilder();
		for (String column : columns) {
			sets.append(sets.length() == 0 ? "" : ", ").append(column).append(" = ?");
		}
		return "UPDATE " + tableName + " SET " + sets + whereClause();
	}
}
