/*
 * Builds the row-limited form of a select query by appending a LIMIT clause. All other query
 * building comes from AbstractAgentDao, which the three constructors call with their arguments
 * unchanged.
 */
package com.evtavik.mgw.dbagent.db;

import com.uangel.platform.jdbc.JdbcTemplate;

public class MySqlAgentDao extends AbstractAgentDao {
	public MySqlAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId) {
		super(jdbcTemplate, tableName, agentClientType, machineId);
	}
	
	public MySqlAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent);
	}
	
	public MySqlAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent, String hintIndexName) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent, hintIndexName);
	}

	@Override
	protected String getLimitQuery(String selectQuery, int limitCount) {
		// Example: "SELECT * FROM q WHERE s = 0" with 10 becomes "SELECT * FROM q WHERE s = 0
		// LIMIT 10"; the limit is placed after any ORDER BY already in the query.
		return new StringBuilder(selectQuery).append(" LIMIT ").append(limitCount).toString();
	}
}
