/*
 * Builds the row-limited form of a select query by appending a LIMIT clause. All other query
 * building and execution is inherited from AbstractAgentDao, which the three constructors feed
 * with their arguments unchanged.
 */
package com.evtavik.mgw.dbagent.db;

import com.uangel.platform.jdbc.JdbcTemplate;

public class AltibaseAgentDao extends AbstractAgentDao {
	public AltibaseAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId) {
		super(jdbcTemplate, tableName, agentClientType, machineId);
	}
	
	public AltibaseAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent);
	}
	
	public AltibaseAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent, String hintIndexName) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent, hintIndexName);
	}

	@Override
	protected String getLimitQuery(String selectQuery, int limitCount) {
		// Example: "SELECT * FROM t" with limitCount 100 becomes "SELECT * FROM t LIMIT 100"; the
		// clause goes at the very end, so the given query must not already end in its own limit
		// clause.
		return new StringBuilder(selectQuery).append(" LIMIT ").append(limitCount).toString();
	}
}
