/*
 * Tests how a D2 response from the gateway changes a row in the queue table. setUp loads the
 * environment and schema and wires SubmitMsgController, over a MySqlAgentDao on the fixture
 * database, into AgentIoHandler. It then opens one DummySession. submitAndAnswer inserts a row
 * with a given status and registers a pending D2 request with the session's TransactionManager. It
 * then delivers a response carrying a result code and the row id through messageReceived and reads
 * the row back. The tests expect 1000 to give status 2, 3003 to give 9 with the code stored, 3006
 * to put the row back to 0, and a row already at 9 to stay unchanged. They also expect
 * changeOldSmsStatus to map finished statuses to the old sent status.
 */
package com.evtavik.mgw.dbagent.controller;

import static com.evtavik.mgw.dbagent.AgentFixture.QUEUE;
import static com.evtavik.mgw.dbagent.AgentFixture.row;
import static com.evtavik.mgw.dbagent.AgentFixture.sql;
import static org.junit.Assert.assertEquals;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.AgentFixture;
import com.evtavik.mgw.dbagent.AgentIoHandler;
import com.evtavik.mgw.dbagent.db.MySqlAgentDao;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.SubmitResponseBody;
import com.uangel.platform.jdbc.JdbcTemplate;
import com.uangel.platform.transaction.TransactionManager;

import java.util.Map;

import org.apache.mina.core.session.DummySession;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SubmitResponseTest {
	private DummySession session = new DummySession();
	private AgentIoHandler handler;

	@Before
	public void setUp() throws Exception {
		AgentFixture.loadEnv();
		AgentFixture.loadSchema();
		JobCodeControllerResolver resolver = new JobCodeControllerResolver();
		resolver.setController("D2", new SubmitMsgController(new MySqlAgentDao(new JdbcTemplate(AgentFixture.db()), QUEUE, 0, "")));
		handler = new AgentIoHandler(resolver);
		// submitAndAnswer reads the txManager attribute from this session, and the test expects
		// sessionOpened to set it. Without this call the cast would give null and newTransactionId
		// would throw.
		handler.sessionOpened(session);
	}

	@After
	public void deleteRows() throws Exception {
		// Removes only rows inserted with USR_ID RESPTEST, so each test starts without leftover
		// ids.
		sql("DELETE FROM " + QUEUE + " WHERE USR_ID = ?", "RESPTEST");
	}

	/**
	 * Sends the row as the submit task does (status 1, a transaction) and answers it with the code.
	 */
	private Map<String, String> submitAndAnswer(String id, String status, String resultCode) throws Exception {
		AgentFixture.insert(id, "USR_ID", "RESPTEST", "SMS_STATUS", status, "CMP_SND_DTTM", AgentFixture.now(0));
		TransactionManager txManager = (TransactionManager) session.getAttribute("txManager");
		AgentMessage request = new AgentMessage();
		request.setJobCode("D2");
		request.setInvokeType("00");
		// The request takes its id from the session's manager and is then registered as pending,
		// with 10000 as its timeout argument. The response built from it therefore finds an open
		// transaction with the same id.
		request.setTransactionId(txManager.newTransactionId());
		// The request body stays empty; the result the controller acts on travels in the response
		// body.
		request.setBodyData(new byte[0]);
		txManager.newTransaction(request, 10000);

		SubmitResponseBody body = new SubmitResponseBody();
		body.setResultCode(resultCode);
		// CMP_MSG_ID in the response names the row that the controller updates.
		body.setCmpMsgId(id);
		AgentMessage response = request.createResponse();
		response.setBodyData(body.toBodyData());
		handler.messageReceived(session, response);
		// The row is read right after messageReceived returns, so the update is expected to be
		// finished by then.
		return row(QUEUE, id);
	}

	@Test
	public void theResultDecidesTheStatus() throws Exception {
		Map<String, String> row = submitAndAnswer("91001", "1", "1000");
		assertEquals("2", row.get("SMS_STATUS"));
		assertEquals("1000", row.get("RSLT_VAL"));

		row = submitAndAnswer("91002", "1", "3003");
		assertEquals("9", row.get("SMS_STATUS"));
		assertEquals("3003", row.get("RSLT_VAL"));

		// TPS over puts the row back in the queue.
		assertEquals("0", submitAndAnswer("91003", "1", "3006").get("SMS_STATUS"));

		// A result that comes after the delivery report leaves the final status.
		row = submitAndAnswer("91004", "9", "1000");
		assertEquals("9", row.get("SMS_STATUS"));
		// RSLT_VAL was never set by the insert and is expected to stay null, so the late result is
		// not written either.
		assertEquals(null, row.get("RSLT_VAL"));
	}

	@Test
	public void oldAgentsSeeFinishedRowsAsSent() {
		// For old agents, both RCV_SUBMIT and COMPLETE are expected to become
		// OLD_STATUS_SEND_SUBMIT, while DB_READY passes through unchanged.
		assertEquals(AgentCode.OLD_STATUS_SEND_SUBMIT, AgentCode.changeOldSmsStatus(AgentCode.STATUS_RCV_SUBMIT));
		assertEquals(AgentCode.OLD_STATUS_SEND_SUBMIT, AgentCode.changeOldSmsStatus(AgentCode.STATUS_COMPLETE));
		assertEquals(AgentCode.STATUS_DB_READY, AgentCode.changeOldSmsStatus(AgentCode.STATUS_DB_READY));
	}
}
