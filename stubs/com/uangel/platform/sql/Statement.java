/*
 * Stand-in for the platform library's SQL builders (com.uangel.platform), which no registry
 * serves: what Select, Insert, Update and Delete share. Values are ? parameters, columns first.
 */
package com.uangel.platform.sql;

import com.uangel.platform.sql.condition.Condition;

import java.util.ArrayList;
import java.util.List;

public abstract class Statement {
	protected String tableName;
	protected List<String> columns = new ArrayList<String>();
	private List<Object> parameters = new ArrayList<Object>();
	private List<Condition> conditions = new ArrayList<Condition>();

	protected Statement(String tableName) {
		this.tableName = tableName;
	}

	public void addColumn(String name, Object value) {
		columns.add(name);
		parameters.add(value);
	}

	public void addCondition(Condition condition) {
		conditions.add(condition);
	}

	public abstract String toSqlString();

	public List<Object> getParameters() {
		List<Object> all = new ArrayList<Object>(parameters);
		for (Condition condition : conditions) {
			all.addAll(condition.getParameters());
		}
		return all;
	}

	protected String whereClause() {
		StringBuilder sql = new StringBuilder();
		for (Condition condition : conditions) {
			sql.append(sql.length() == 0 ? " WHERE " : " AND ").append(condition.toSqlString());
		}
		return sql.toString();
	}
}
