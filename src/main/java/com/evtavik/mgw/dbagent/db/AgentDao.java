/*
 * Declares the message-table operations the agent relies on: lookup by CMP_MSG_ID, listing rows
 * ready to send or to move, status and result updates, single-row insert, update and delete, and
 * creating and filling a result table.
 */
package com.evtavik.mgw.dbagent.db;

import java.io.UnsupportedEncodingException;
import java.util.List;

public interface AgentDao {
	public MessageVo getByCmpMsgId(String cmpMsgId);
	public List<MessageVo> selectSubmitList(String agentId, int limit);
	public List<MessageVo> selectMoveList(String agentId, int limit);
	/**
	 * In the shown implementation, each int-returning method returns the affected-row count from
	 * the JdbcTemplate update.
	 */
	public int updateSubmitStatus(String cmpMsgId, String cmpSendTime, String smsStatus);
	public int updateSubmitResult(String cmpMsgId, String smsStatus, String resultVal);
	public int updateSubmitResult(String cmpMsgId, String smsStatus, String resultVal, String cmpSendTime);
	public int updateDeliveryResult(String cmpMsgId, String sendTime, String rcvTime, String resultVal, String telcoId);
	public int create(MessageVo submit);
	public int update(MessageVo submit);
	public int deleteByCmpMsgId(String cmpMsgId);
	public int insertMoveList(MessageVo submit, String resultTableName) throws UnsupportedEncodingException;
	public int updateInvalidSubmitTime(String smsStatus, String resultVal);
	public void createResultTable(String tableName);
	public int updateSubmitStatusRetry(String updateTime) throws Exception;
}
