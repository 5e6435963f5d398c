/*
 * Builds the row-limited form of a select query by appending a FETCH FIRST n ROWS ONLY clause. All
 * other behaviour comes from AbstractAgentDao, which the three constructors call with their
 * arguments unchanged.
 */
package com.evtavik.mgw.dbagent.db;

import com.uangel.platform.jdbc.JdbcTemplate;

public class Db2AgentDao extends AbstractAgentDao {
	public Db2AgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId) {
		super(jdbcTemplate, tableName, agentClientType, machineId);
	}
	
	public Db2AgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent);
	}
	
	public Db2AgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent, String hintIndexName) {
		super(jdbcTemplate, tableName, agentClientType, machineId, isOldAgent, hintIndexName);
	}

	@Override
	protected String getLimitQuery(String selectQuery, int limitCount) {
		// Example: "SELECT a FROM t ORDER BY a" with 50 becomes "SELECT a FROM t ORDER BY a FETCH
		// FIRST 50 ROWS ONLY", so any ordering in the query applies before the row cut.
		return String.format("%s FETCH FIRST %d ROWS ONLY", selectQuery, limitCount);
	}
}
