/*
 * Stand-in for the platform library's Insert (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.sql;

public class Insert extends Statement {

	public Insert(String tableName) {
		super(tableName);
	}

	@Override
	public String toSqlString() {
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		for (String column : columns) {
			names.append(names.length() == 0 ? "" : ", ").append(column);
			marks.append(marks.length() == 0 ? "?" : ", ?");
		}
		return "INSERT INTO " + tableName + " (" + names + ") VALUES (" + marks + ")";
	}
}
