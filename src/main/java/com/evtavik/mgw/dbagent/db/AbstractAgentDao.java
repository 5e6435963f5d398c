/*
 * Maps the agent's message table to MessageVo rows and back, building each SQL statement with the
 * platform's Select, Insert, Update and Delete builders and running it through the shared
 * JdbcTemplate. The two list methods scope rows either by USR_ID or by the padded MACHINE_ID,
 * depending on agentClientType. They pass the built SQL to the subclass's getLimitQuery to cap the
 * row count in the database's own syntax. The status updates, keyed by CMP_MSG_ID, move a row
 * between ready, submitted and complete. Completed rows are listed by selectMoveList and copied by
 * insertMoveList into a result table that createResultTable can build. isOldAgent and the
 * ETC_COLUMN_USE setting decide which optional columns are read or written, so the reader, the
 * inserts and the table definition have to agree on them.
 */
package com.evtavik.mgw.dbagent.db;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.DBAgent;
import com.uangel.platform.common.Env;
import com.uangel.platform.jdbc.JdbcTemplate;
import com.uangel.platform.jdbc.RowMapper;
import com.uangel.platform.jdbc.exception.DataAccessException;
import com.uangel.platform.jdbc.exception.EmptyResultDataAccessException;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.sql.Delete;
import com.uangel.platform.sql.Insert;
import com.uangel.platform.sql.Select;
import com.uangel.platform.sql.Update;
import com.uangel.platform.sql.condition.ConditionFactory;
import com.uangel.platform.util.DateUtil;

import java.io.UnsupportedEncodingException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class AbstractAgentDao implements AgentDao {

	/**
	 * Shared by getByCmpMsgId, selectSubmitList and selectMoveList, so every SELECT they run must
	 * return all the columns read here, including the six ETC columns when that setting is on.
	 */
	protected RowMapper rowMapper = new RowMapper() {
		@Override
        public Object mapRow(ResultSet rs, int rowNum) throws SQLException {
            MessageVo submit = new MessageVo();
            // Read from Env for each mapped row, falling back to the JVM's file.encoding when
            // CHAR_SET is not set.
            String charSet = Env.getValue("CHAR_SET", System.getProperty("file.encoding"));

            submit.setCmpMsgId(rs.getString("CMP_MSG_ID"));
            submit.setCmpMsgGroupId(rs.getString("CMP_MSG_GROUP_ID"));
            submit.setUsrId(rs.getString("USR_ID"));
            submit.setSmsGb(rs.getString("SMS_GB"));
            submit.setUsedCd(rs.getString("USED_CD"));
            submit.setReservedFg(rs.getString("RESERVED_FG"));
            submit.setReservedDttm(rs.getString("RESERVED_DTTM"));
            submit.setSavedFg(rs.getString("SAVED_FG"));
            submit.setRcvPhnId(rs.getString("RCV_PHN_ID"));
            submit.setSndPhnId(rs.getString("SND_PHN_ID"));
            submit.setNatCd(rs.getString("NAT_CD"));
            submit.setAssignCd(rs.getString("ASSIGN_CD"));

            try {
            	// A null or empty SND_MSG becomes "" rather than null. Otherwise the text is
            	// encoded and decoded with the same charSet. If charSet names an unsupported
            	// encoding, the exception is logged, SND_MSG is left unset and the rest of the row
            	// still maps.
            	if(rs.getString("SND_MSG") != null && rs.getString("SND_MSG").length() > 0) {
	                byte[] msg = rs.getString("SND_MSG").getBytes(charSet);
	                submit.setSndMsg(new String(msg, charSet));
            	} else {
            		submit.setSndMsg("");
            	}
            } catch (UnsupportedEncodingException e) {
            	TraceLog.printStackTrace(e);
                e.printStackTrace();
            }

            submit.setCallbackUrl(rs.getString("CALLBACK_URL"));
            submit.setContentCnt(rs.getInt("CONTENT_CNT"));
            submit.setContentMimeType(rs.getString("CONTENT_MIME_TYPE"));
            submit.setContentPath(rs.getString("CONTENT_PATH"));
            submit.setCmpSndDttm(rs.getString("CMP_SND_DTTM"));
            submit.setCmpRcvDttm(rs.getString("CMP_RCV_DTTM"));
            submit.setRegSndDttm(rs.getString("REG_SND_DTTM"));
            submit.setRegRcvDttm(rs.getString("REG_RCV_DTTM"));
            submit.setMachineId(rs.getString("MACHINE_ID"));
            submit.setSmsStatus(rs.getString("SMS_STATUS"));
            submit.setRsltVal(rs.getString("RSLT_VAL"));
            try {
            	// Same handling as SND_MSG: a null or empty title becomes "", and an unsupported
            	// charSet is logged and leaves the title unset.
            	if(rs.getString("MSG_TITLE") != null && rs.getString("MSG_TITLE").length() > 0) {
	                byte[] msgTitle = rs.getString("MSG_TITLE").getBytes(charSet);
	                submit.setMsgTitle(new String(msgTitle, charSet));
            	} else {
            		submit.setMsgTitle("");
            	}
            } catch (UnsupportedEncodingException e) {
            	TraceLog.printStackTrace(e);
                e.printStackTrace();
            }
            submit.setTelcoId(rs.getString("TELCO_ID"));
            
            // The value is trimmed and upper-cased before the check, so " true " turns it on. Any
            // other value, including the FALSE default, skips the six ETC columns and leaves those
            // fields unset.
            if(Env.getValue("ETC_COLUMN_USE", "FALSE").trim().toUpperCase().equals("TRUE")) {
            	submit.setEtcChar1(rs.getString("ETC_CHAR_1"));
            	submit.setEtcChar2(rs.getString("ETC_CHAR_2"));
            	submit.setEtcChar3(rs.getString("ETC_CHAR_3"));
            	submit.setEtcChar4(rs.getString("ETC_CHAR_4"));
            	submit.setEtcInt5(rs.getInt("ETC_INT_5"));
            	submit.setEtcInt6(rs.getInt("ETC_INT_6"));
            }

            return submit;
        }
	};

	protected JdbcTemplate jdbcTemplate;
	protected String submitTableName;
	protected String resultTableName;
	/**
	 * Compared with AgentCode.CLIENT_TYPE_DB to choose between USR_ID and MACHINE_ID scoping in
	 * the list queries.
	 */
	protected int agentClientType;
	/**
	 * Padded to two characters before use in query conditions.
	 */
	protected String machineId;
	/**
	 * When true, create and update skip the CONTENT_* columns, and delivery results are not
	 * stamped with CMP_RCV_DTTM.
	 */
	protected boolean isOldAgent = false;
	protected String hintIndexName;
	
	/**
	 * Delegates to the five-argument constructor with isOldAgent false. hintIndexName is set only
	 * by the six-argument form and stays null otherwise.
	 */
	public AbstractAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId) {
		this(jdbcTemplate, tableName, agentClientType, machineId, false);
		this.jdbcTemplate = jdbcTemplate;
		this.submitTableName = tableName;
		this.agentClientType = agentClientType;
		this.machineId = machineId;
	}

	public AbstractAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent) {
		this.jdbcTemplate = jdbcTemplate;
		this.submitTableName = tableName;
		this.agentClientType = agentClientType;
		this.machineId = machineId;
		this.isOldAgent = isOldAgent;
	}

	public AbstractAgentDao(JdbcTemplate jdbcTemplate, String tableName, int agentClientType, String machineId, boolean isOldAgent, String hintIndexName) {
		this.jdbcTemplate = jdbcTemplate;
		this.submitTableName = tableName;
		this.agentClientType = agentClientType;
		this.machineId = machineId;
		this.isOldAgent = isOldAgent;
		this.hintIndexName = hintIndexName;
	}
	
	@Override
	public MessageVo getByCmpMsgId(String cmpMsgId) {
		Select select = new Select(submitTableName);
		select.addCondition(ConditionFactory.eq("CMP_MSG_ID", cmpMsgId));
		try {
			// The single matching row is mapped with rowMapper. No match raises
			// EmptyResultDataAccessException, which is turned into null, so callers must check for
			// null.
			return (MessageVo)jdbcTemplate.queryForObject(select.toSqlString(), select.getParameters(), rowMapper);
		} catch(EmptyResultDataAccessException e) {
			return null;
		}
	}

	@Override
	public List<MessageVo> selectSubmitList(String agentId, int limit) {
		Select select = new Select(submitTableName);
		// For DB-type clients, rows are picked by the agentId argument as USR_ID. Every other
		// client type ignores agentId and uses this instance's machineId.
		if(agentClientType == AgentCode.CLIENT_TYPE_DB) {
			TraceLog.debug("Select Submit Condition Value [UserId:%s, Limit:%d]", agentId, limit);
			select.addCondition(ConditionFactory.eq("USR_ID", agentId));
		} else {
			TraceLog.debug("Select Submit Condition Value [MachineId:%s, Limit:%d]", machineId, limit);
			// %-2s left-justifies to width two, so machine id "7" becomes "7 " to match a CHAR(2)
			// MACHINE_ID value. Ids of two or more characters pass unchanged.
			select.addCondition(ConditionFactory.eq("MACHINE_ID", String.format("%-2s", machineId)));
		
		}
		// A row is eligible when it is ready and either immediate ('I') or reserved ('R') with a
		// due time no later than now.
		String literalCond = "SMS_STATUS = ? AND (RESERVED_FG = 'I' OR (RESERVED_FG = 'R' AND RESERVED_DTTM <= ?))";
		List<String> literalParams = new ArrayList<String>(2);
		literalParams.add(AgentCode.STATUS_DB_READY);
		long rsvCondTime = System.currentTimeMillis();
		// The cutoff is a 14-digit yyyyMMddHHmmss string, so comparing it as text with the
		// CHAR(14) RESERVED_DTTM follows time order.
		literalParams.add(DateUtil.dateToString(new Date(rsvCondTime), "yyyyMMddHHmmss"));
		select.addCondition(ConditionFactory.literal(literalCond, literalParams));
		// USE_ORDER_BY defaults to 1; any other value drops the ORDER BY, and rows come back in
		// whatever order the database returns.
		if (Env.getInt("USE_ORDER_BY", 1) == 1){
			select.setOrderByClause("CMP_MSG_ID ASC");
		}
		String selectQuery = getLimitQuery(select.toSqlString(), limit);
		TraceLog.debug("Select Query [%s]", selectQuery);
		return jdbcTemplate.<MessageVo>query(selectQuery, select.getParameters(), rowMapper);
	}

	/**
	 * Returns the query rewritten to yield at most limit rows in the target database's syntax.
	 * Both list methods call it with the fully built SELECT, conditions and ordering included.
	 */
	abstract protected String getLimitQuery(String query, int limit);

	/**
	 * Sets status and CMP_SND_DTTM for one message and returns the affected-row count, 0 when no
	 * row has that CMP_MSG_ID.
	 */
	@Override
	public int updateSubmitStatus(String cmpMsgId, String cmpSendTime, String smsStatus) {
		Update update = new Update(submitTableName);
		update.addColumn("SMS_STATUS", smsStatus);
		update.addColumn("CMP_SND_DTTM", cmpSendTime);
		update.addCondition(ConditionFactory.eq("CMP_MSG_ID", cmpMsgId));
		return jdbcTemplate.update(update.toSqlString(), update.getParameters());
	}
	
	/**
	 * CMP_SND_DTTM 이 주어진 시간 이전이고 SMS_STATUS 가 '1' 인 건을 '0' 으로 되돌려 재전송 대상으로 만든다.
	 */
	@Override
	public int updateSubmitStatusRetry(String updateTime) throws Exception {
		// updateTime is compared as text with CMP_SND_DTTM, so it must use the same 14-digit
		// format. By SQL rules, rows whose CMP_SND_DTTM is null never satisfy the comparison.
		Update update = new Update(submitTableName);
		update.addColumn("SMS_STATUS", AgentCode.STATUS_DB_READY);
		update.addCondition(ConditionFactory.le("CMP_SND_DTTM", updateTime));
		update.addCondition(ConditionFactory.eq("SMS_STATUS", AgentCode.STATUS_SEND_SUBMIT));
		TraceLog.debug("Query:%s", update.toSqlString());
		return jdbcTemplate.update(update.toSqlString(), update.getParameters());
	}

	@Override
	public int updateSubmitResult(String cmpMsgId, String smsStatus, String resultVal) {
		Update update = new Update(submitTableName);
		update.addColumn("SMS_STATUS", smsStatus);
		update.addColumn("RSLT_VAL", resultVal);
		update.addCondition(ConditionFactory.eq("CMP_MSG_ID", cmpMsgId));
		// The not-complete condition keeps a row already marked complete from being given another
		// status or result; in that case the method returns 0.
		update.addCondition(ConditionFactory.ne("SMS_STATUS", AgentCode.STATUS_COMPLETE));
		return jdbcTemplate.update(update.toSqlString(), update.getParameters());
	}

	/**
	 * Same as the three-argument form, but it also records CMP_SND_DTTM under the same
	 * not-complete guard.
	 */
	@Override
	public int updateSubmitResult(String cmpMsgId, String smsStatus,
			String resultVal, String cmpSendTime) {
		Update update = new Update(submitTableName);
		update.addColumn("SMS_STATUS", smsStatus);
		update.addColumn("RSLT_VAL", resultVal);
		update.addColumn("CMP_SND_DTTM", cmpSendTime);
		update.addCondition(ConditionFactory.eq("CMP_MSG_ID", cmpMsgId));
		update.addCondition(ConditionFactory.ne("SMS_STATUS", AgentCode.STATUS_COMPLETE));
		return jdbcTemplate.update(update.toSqlString(), update.getParameters());
	}

	@Override
	public int updateDeliveryResult(String cmpMsgId, String sendTime, String rcvTime, String resultVal, String telcoId) {
		Update update = new Update(submitTableName);
		// No status condition here: a delivery result marks the row complete whatever its current
		// status.
		update.addColumn("SMS_STATUS", AgentCode.STATUS_COMPLETE);
		update.addColumn("REG_SND_DTTM", sendTime);
		update.addColumn("REG_RCV_DTTM", rcvTime);
		update.addColumn("RSLT_VAL", resultVal);
		update.addColumn("TELCO_ID", telcoId);
		if(!isOldAgent) {
			// 신규 agent 인 경우 리포트 수신 시간 기록
			update.addColumn("CMP_RCV_DTTM", DateUtil.dateToString(new Date(), "yyyyMMddHHmmss"));
		}
		update.addCondition(ConditionFactory.eq("CMP_MSG_ID", cmpMsgId));
		return jdbcTemplate.update(update.toSqlString(), update.getParameters());
	}

	@Override
	public int create(MessageVo submit) {
		// Only the submit-side fields are written; CMP_RCV_DTTM, MSG_TITLE, TELCO_ID and the ETC
		// columns are not part of this insert.
		Insert insert = new Insert(submitTableName);
		insert.addColumn("CMP_MSG_ID", submit.getCmpMsgId());
		insert.addColumn("CMP_MSG_GROUP_ID", submit.getCmpMsgGroupId());
		insert.addColumn("USR_ID", submit.getUsrId());
		insert.addColumn("MACHINE_ID", submit.getMachineId());
		insert.addColumn("SMS_GB", submit.getSmsGb());
		insert.addColumn("USED_CD", submit.getUsedCd());
		insert.addColumn("RESERVED_FG", submit.getReservedFg());
		insert.addColumn("RESERVED_DTTM", submit.getReservedDttm());
		insert.addColumn("SAVED_FG", submit.getSavedFg());
		insert.addColumn("RCV_PHN_ID", submit.getRcvPhnId());
		insert.addColumn("SND_PHN_ID", submit.getSndPhnId());
		insert.addColumn("NAT_CD", submit.getNatCd());
		insert.addColumn("ASSIGN_CD", submit.getAssignCd());
		insert.addColumn("SND_MSG", submit.getSndMsg());
		insert.addColumn("CALLBACK_URL", submit.getCallbackUrl());
		insert.addColumn("CMP_SND_DTTM", submit.getCmpSndDttm());
		insert.addColumn("REG_SND_DTTM", submit.getRegSndDttm());
		insert.addColumn("REG_RCV_DTTM", submit.getRegRcvDttm());
		insert.addColumn("SMS_STATUS", submit.getSmsStatus());
		insert.addColumn("RSLT_VAL", submit.getRsltVal());
		
		if(!isOldAgent) {
			// multimedia push 관련
			insert.addColumn("CONTENT_CNT", submit.getContentCnt());
			insert.addColumn("CONTENT_MIME_TYPE", submit.getContentMimeType());
			insert.addColumn("CONTENT_PATH", submit.getContentPath());
		}
		
		return jdbcTemplate.update(insert.toSqlString(), insert.getParameters());
	}

	@Override
	public int update(MessageVo submit) {
		// Overwrites the listed columns with the object's values on the row matching its
		// CMP_MSG_ID; the key itself is not changed. Returns 0 when no row matches.
		Update update = new Update(submitTableName);
		update.addColumn("USR_ID", submit.getUsrId());
		update.addColumn("MACHINE_ID", submit.getMachineId());
		update.addColumn("SMS_GB", submit.getSmsGb());
		update.addColumn("USED_CD", submit.getUsedCd());
		update.addColumn("RESERVED_FG", submit.getReservedFg());
		update.addColumn("RESERVED_DTTM", submit.getReservedDttm());
		update.addColumn("SAVED_FG", submit.getSavedFg());
		update.addColumn("RCV_PHN_ID", submit.getRcvPhnId());
		update.addColumn("SND_PHN_ID", submit.getSndPhnId());
		update.addColumn("NAT_CD", submit.getNatCd());
		update.addColumn("ASSIGN_CD", submit.getAssignCd());
		update.addColumn("SND_MSG", submit.getSndMsg());
		update.addColumn("CALLBACK_URL", submit.getCallbackUrl());
		update.addColumn("CMP_SND_DTTM", submit.getCmpSndDttm());
		update.addColumn("REG_SND_DTTM", submit.getRegSndDttm());
		update.addColumn("REG_RCV_DTTM", submit.getRegRcvDttm());
		update.addColumn("SMS_STATUS", submit.getSmsStatus());
		update.addColumn("RSLT_VAL", submit.getRsltVal());
		
		if(!isOldAgent) {
			// multimedia push 관련
			update.addColumn("CONTENT_CNT", submit.getContentCnt());
			update.addColumn("CONTENT_MIME_TYPE", submit.getContentMimeType());
			update.addColumn("CONTENT_PATH", submit.getContentPath());
		}
		
		update.addCondition(ConditionFactory.eq("CMP_MSG_ID", submit.getCmpMsgId()));
		return jdbcTemplate.update(update.toSqlString(), update.getParameters());
	}

	@Override
	public int deleteByCmpMsgId(String cmpMsgId) throws DataAccessException {
		// Returns the number of rows removed, 0 when the id is absent.
		Delete delete = new Delete(submitTableName);
		delete.addCondition(ConditionFactory.eq("CMP_MSG_ID", cmpMsgId));
		return jdbcTemplate.update(delete.toSqlString(), delete.getParameters());
	}

	/**
	 * 처리 완료(SMS_STATUS = '9')된 건을 결과 테이블 이동 대상으로 조회한다.
	 * @param agentId
	 * @param limit
	 * @return
	 * @throws DataAccessException
	 */
    @Override
    public List<MessageVo> selectMoveList(String agentId, int limit)
        throws DataAccessException {
    	Select select = new Select(submitTableName);
    	// Same USR_ID or padded MACHINE_ID scoping as selectSubmitList.
    	if(agentClientType == AgentCode.CLIENT_TYPE_DB) {
    		TraceLog.debug("Select Submit Condition Value [UserId:%s, Limit:%d]", agentId, limit);
    		select.addCondition(ConditionFactory.eq("USR_ID", agentId));
        } else {
        	TraceLog.debug("Select Submit Condition Value [MachineId:%s, Limit:%d]", machineId, limit);
        	select.addCondition(ConditionFactory.eq("MACHINE_ID", String.format("%-2s", machineId)));
        }
        // Unlike selectSubmitList, there is no reservation test and no ORDER BY: only the complete
        // status selects a row.
        String literalCond = "SMS_STATUS = ?";
        List<String> literalParams = new ArrayList<String>(2);
        literalParams.add(AgentCode.STATUS_COMPLETE);
        select.addCondition(ConditionFactory.literal(literalCond, literalParams));
        String selectQuery = getLimitQuery(select.toSqlString(), limit);
        TraceLog.debug("Select Query [%s]", selectQuery);
        return jdbcTemplate.<MessageVo>query(selectQuery, select.getParameters(), rowMapper);
    }    	
	
    @Override
    public int updateInvalidSubmitTime(String smsStatus, String resultVal){
    	Update update = new Update(submitTableName);
    	update.addColumn("SMS_STATUS", smsStatus);
    	update.addColumn("RSLT_VAL", resultVal);
    	// Applies to every ready row with RESERVE_FLAG_N in the table, with no USR_ID or
    	// MACHINE_ID scoping, and returns how many rows changed.
    	update.addCondition(ConditionFactory.eq("SMS_STATUS", AgentCode.STATUS_DB_READY));
    	update.addCondition(ConditionFactory.eq("RESERVED_FG", AgentCode.RESERVE_FLAG_N));
    	
    	return jdbcTemplate.update(update.toSqlString(), update.getParameters());
    }

	@Override
	public int insertMoveList(MessageVo submit, String resultTableName)
			throws UnsupportedEncodingException {
		// Targets the table named by the argument rather than a field. Unlike create, it writes
		// the CONTENT_*, CMP_RCV_DTTM, MSG_TITLE and TELCO_ID columns whatever isOldAgent is, so
		// the target needs them, as tables built by createResultTable have.
		Insert insert = new Insert(resultTableName);
		insert.addColumn("CMP_MSG_ID", submit.getCmpMsgId());
		insert.addColumn("CMP_MSG_GROUP_ID", submit.getCmpMsgGroupId());
		insert.addColumn("USR_ID", submit.getUsrId());
		insert.addColumn("MACHINE_ID", submit.getMachineId());
		insert.addColumn("SMS_GB", submit.getSmsGb());
		insert.addColumn("USED_CD", submit.getUsedCd());
		insert.addColumn("RESERVED_FG", submit.getReservedFg());
		insert.addColumn("RESERVED_DTTM", submit.getReservedDttm());
		insert.addColumn("SAVED_FG", submit.getSavedFg());
		insert.addColumn("RCV_PHN_ID", submit.getRcvPhnId());
		insert.addColumn("SND_PHN_ID", submit.getSndPhnId());
		insert.addColumn("NAT_CD", submit.getNatCd());
		insert.addColumn("ASSIGN_CD", submit.getAssignCd());
		insert.addColumn("SND_MSG", submit.getSndMsg());
		insert.addColumn("CALLBACK_URL", submit.getCallbackUrl());
		insert.addColumn("CONTENT_CNT", submit.getContentCnt());
		insert.addColumn("CONTENT_MIME_TYPE", submit.getContentMimeType());
		insert.addColumn("CONTENT_PATH", submit.getContentPath());
		insert.addColumn("CMP_SND_DTTM", submit.getCmpSndDttm());	
		insert.addColumn("CMP_RCV_DTTM", submit.getCmpRcvDttm());
		insert.addColumn("REG_SND_DTTM", submit.getRegSndDttm());
		insert.addColumn("REG_RCV_DTTM", submit.getRegRcvDttm());
		insert.addColumn("SMS_STATUS", submit.getSmsStatus());
		insert.addColumn("RSLT_VAL", submit.getRsltVal());
		insert.addColumn("MSG_TITLE", submit.getMsgTitle());
		insert.addColumn("TELCO_ID", submit.getTelcoId());	
	    //save etc column
		if(Env.getValue("ETC_COLUMN_USE", "FALSE").trim().toUpperCase().equals("TRUE")) {
			insert.addColumn("ETC_CHAR_1", submit.getEtcChar1());
			insert.addColumn("ETC_CHAR_2", submit.getEtcChar2());
			insert.addColumn("ETC_CHAR_3", submit.getEtcChar3());
			insert.addColumn("ETC_CHAR_4", submit.getEtcChar4());
			insert.addColumn("ETC_INT_5", submit.getEtcInt5());
			insert.addColumn("ETC_INT_6", submit.getEtcInt6());
		}
		
		TraceLog.debug("Insert query[%s]", insert.toSqlString());
		return jdbcTemplate.update(insert.toSqlString(), insert.getParameters());
	}

	@Override
	public void createResultTable(String tableName) {
		// The constraint is named PK_ followed by the table name, with CMP_MSG_ID as the only key
		// column.
		String primaryKey = " CONSTRAINT PK_" + tableName + " PRIMARY KEY(CMP_MSG_ID)";
		StringBuilder sql = new StringBuilder();
		
		int dbType = DBAgent.getInstance().getDbType();
		String cmpMsgIdType = "";
		
		// Oracle gets NUMBER(20); every other database type, including unknown ones through
		// default, gets NUMERIC(20).
		switch(dbType) {
			case AgentCode.ORACLE:
				cmpMsgIdType = "NUMBER(20), ";
				break;
			case AgentCode.MSSQL:
				cmpMsgIdType = "NUMERIC(20), ";
				break;
			case AgentCode.MYSQL:
				cmpMsgIdType = "NUMERIC(20), ";
				break;
			case AgentCode.ALTIBASE:
				cmpMsgIdType = "NUMERIC(20), ";
				break;
			case AgentCode.DB2:
				cmpMsgIdType = "NUMERIC(20), ";
				break;					
			default :
				cmpMsgIdType = "NUMERIC(20), ";
				break;
		}
		
		sql.append("CREATE TABLE "+ tableName + " ( ");
		sql.append(" CMP_MSG_ID ").append(cmpMsgIdType);
		// Each column fragment ends with a comma because the primary key clause is appended last
		// and closes the list.
		sql.append(" CMP_MSG_GROUP_ID    VARCHAR(20),").append(
				     " USR_ID              VARCHAR(16)    NOT NULL,").append(
				     " SMS_GB              CHAR(1)        DEFAULT '1',").append(
				     " USED_CD             CHAR(2)        NOT NULL,").append(
				     " RESERVED_FG         CHAR(1)        NOT NULL,").append(
				     " RESERVED_DTTM       CHAR(14),").append(
				     " SAVED_FG            CHAR(1)        DEFAULT '0',").append(								   //저장여부
				     " RCV_PHN_ID          VARCHAR(24)    NOT NULL,").append(
				     " SND_PHN_ID          VARCHAR(24),").append(
				     " NAT_CD              VARCHAR(8),").append(
				     " ASSIGN_CD           VARCHAR(5)     DEFAULT '00000',").append(
				     " SND_MSG             VARCHAR(2000),").append(
				     " CALLBACK_URL        VARCHAR(120),").append(
				     " CONTENT_CNT         INTEGER         DEFAULT 0,").append(
				     " CONTENT_MIME_TYPE   VARCHAR(128),").append(
				     " CONTENT_PATH        VARCHAR(1024),").append(
				     " CMP_SND_DTTM        CHAR(14),").append(
				     " CMP_RCV_DTTM        CHAR(14),").append(
				     " REG_SND_DTTM        CHAR(14),").append(
				     " REG_RCV_DTTM        CHAR(14),").append(
				     " MACHINE_ID          CHAR(2),").append(
				     " SMS_STATUS          CHAR(1)        DEFAULT '0',").append(							// 처리상태.
				     " RSLT_VAL            CHAR(4),").append(
				     " MSG_TITLE\t       \t VARCHAR(200),").append(									        			//메시지 타이틀
				     " TELCO_ID\t \t     CHAR(4),");
		
		/**
		 * etc 컬럼 사용시 
		 */
		if(Env.getValue("ETC_COLUMN_USE", "FALSE").trim().toUpperCase().equals("TRUE")) {
			// The six ETC columns are added only when ETC_COLUMN_USE is on at creation time.
			sql.append(" ETC_CHAR_1\t\t\tVARCHAR(100),").append(
				     " ETC_CHAR_2\t\t\tVARCHAR(100),").append(
				     " ETC_CHAR_3\t\t\tVARCHAR(100),").append(
				     " ETC_CHAR_4\t\t\tVARCHAR(100),").append(
				     " ETC_INT_5\t\t\tINTEGER,").append(
				     " ETC_INT_6\t\t\tINTEGER,");
		}
		sql.append(primaryKey);
		sql.append(" )");
	
		try {
			// The table name is put into the DBAgent table map before the CREATE runs, so the map
			// holds it even when execution fails. Any exception is only logged, not rethrown.
			DBAgent.getInstance().getTableMap().put(tableName, 1);
			
			jdbcTemplate.execute(sql.toString());
			
			TraceLog.info("%s is successfully created.", tableName);
		}catch(Exception e) {
			TraceLog.printStackTrace(e);
		}
	}
}
