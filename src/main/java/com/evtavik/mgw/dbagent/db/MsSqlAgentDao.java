/*
 * Builds the row-limited form of a select query by putting TOP n right after the first SELECT
 * instead of adding a trailing clause. All other behaviour comes from AbstractAgentDao, which the
 * three constructors call with their arguments unchanged.
 */
package com.evtavik.mgw.dbagent.db;

import com.uangel.platform.jdbc.JdbcTemplate;

public class MsSqlAgentDao extends AbstractAgentDao {
	public MsSqlAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId) {
		super(jdbcTemplate, tableName, agentClientType, machineId);
	}
	
	public MsSqlAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent);
	}
	
	public MsSqlAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent, String hintIndexName) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent, hintIndexName);
	}
	
	/**
	 * Example: "select id from t" with 20 becomes "SELECT TOP 20 id from t". Only the first match
	 * is replaced, so subqueries that come later keep their own SELECT untouched.
	 */
	@Override
	protected String getLimitQuery(String selectQuery, int limitCount) {
		// case-insensitive match of the first SELECT keyword
		return selectQuery.replaceFirst("[Ss][Ee][Ll][Ee][Cc][Tt]", String.format("SELECT TOP %d", limitCount));
	}
}
