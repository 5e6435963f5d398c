/*
 * Stand-in for the platform library's Condition (com.uangel.platform), which no registry serves:
 * one WHERE term with its parameters.
 */
package com.uangel.platform.sql.condition;

import java.util.ArrayList;
import java.util.List;

public class Condition {
	private String sql;
	private List<Object> parameters;

	Condition(String sql, List<?> parameters) {
		this.sql = sql;
		this.parameters = new ArrayList<Object>(parameters);
	}

	public String toSqlString() {
		return sql;
	}

	public List<Object> getParameters() {
		return parameters;
	}
}
