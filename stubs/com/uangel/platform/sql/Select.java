/*
 * Stand-in for the platform library's Select (com.uangel.platform), which no registry serves.
 */
package com.uangel.platform.sql;

public class Select extends Statement {
	private String orderByClause;

	public Select(String tableName) {
		super(tableName);
	}

	public void setOrderByClause(String orderByClause) {
		this.orderByClause = orderByClause;
	}

	@Override
	public String toSqlString() {
		return "SELECT * FROM " + tableName + whereClause() + (orderByClause == null ? "" : " ORDER BY " + orderByClause);
	}
}
