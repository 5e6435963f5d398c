/*
 * Stand-in for the platform library's ConditionFactory (com.uangel.platform), which no registry
 * serves. Every value becomes a ? parameter.
 */
package com.uangel.platform.sql.condition;

import java.util.Collections;
import java.util.List;

public class ConditionFactory {

	public static Condition eq(String column, Object value) {
		return new Condition(column + " = ?", Collections.singletonList(value));
	}

	public static Condition ne(String column, Object value) {
		return new Condition(column + " <> ?", Collections.singletonList(value));
	}

	public static Condition le(String column, Object value) {
		return new Condition(column + " <= ?", Collections.singletonList(value));
	}

	public static Condition literal(String sql, List<String> params) {
		return new Condition("(" + sql + ")", params);
	}
}
