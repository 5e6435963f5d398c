/*
 * Stand-in for the platform library's Delete (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.sql;

public class Delete extends Statement {

	public Delete(String tableName) {
		super(tableName);
	}

	@Override
	public String toSqlString() {
		return "DELETE FROM " + tableName + whereClause();
	}
}
