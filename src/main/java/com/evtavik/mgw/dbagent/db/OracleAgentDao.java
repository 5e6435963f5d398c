/*
 * Builds the row-limited form of a select query by wrapping it in two subqueries filtered on
 * rownum. All other behaviour comes from AbstractAgentDao, which the three constructors call with
 * their arguments unchanged.
 */
package com.evtavik.mgw.dbagent.db;

import com.uangel.platform.jdbc.JdbcTemplate;

public class OracleAgentDao extends AbstractAgentDao {
	public OracleAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId) {
		super(jdbcTemplate, tableName, agentClientType, machineId);
	}
	
	public OracleAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent);
	}
	
	public OracleAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent, String hintIndexName) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent, hintIndexName);
	}

	@Override
	protected String getLimitQuery(String selectQuery, int limitCount) {
		// Oracle assigns rownum before ORDER BY runs, so the query is nested to apply ordering
		// first. Example: "SELECT a FROM t ORDER BY a" with 5 becomes "SELECT * FROM ( SELECT
		// T1.*, rownum FROM (SELECT a FROM t ORDER BY a ) T1) WHERE rownum <= 5".
		return new StringBuilder("SELECT * FROM ")
				.append("( ")
				.append("SELECT T1.*, rownum FROM (").append(selectQuery).append(" ) T1")
				.append(") WHERE rownum <= ").append(limitCount)
				.toString();
	}
}
