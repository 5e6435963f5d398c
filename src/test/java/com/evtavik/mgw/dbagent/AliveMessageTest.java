/*
 * Tests the alive (P2) exchange that AgentIoHandler runs on an agent session. setUp maps job code
 * P2 to AliveMsgController. idleSession opens a dummy session and fires an idle event, which the
 * test expects to make the handler write a P2 request; the session's own handler captures that
 * request. answer builds a reply to the last captured request and feeds it back through
 * messageReceived. One test expects a 1000 result to keep the session open and a 1001 result to
 * close it; the other expects the session to close by itself when no answer comes.
 */
package com.evtavik.mgw.dbagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evtavik.mgw.dbagent.controller.AliveMsgController;
import com.evtavik.mgw.dbagent.controller.JobCodeControllerResolver;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.AliveResponseBody;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.junit.Before;
import org.junit.Test;

public class AliveMessageTest {
	/**
	 * Holds every message the dummy session reports as sent, in order. answer reads the last
	 * element, so each answer replies to the most recent request. A CopyOnWriteArrayList lets the
	 * list be appended and read from different threads without extra locking.
	 */
	private List<AgentMessage> written = new CopyOnWriteArrayList<AgentMessage>();
	private AgentIoHandler handler;

	@Before
	public void setUp() throws Exception {
		AgentFixture.loadEnv();
		JobCodeControllerResolver resolver = new JobCodeControllerResolver();
		// Only P2 is given a controller, so the alive messages are the only ones this handler can
		// dispatch here.
		resolver.setController("P2", new AliveMsgController());
		handler = new AgentIoHandler(resolver);
	}

	/** An idle agent session that has just sent its alive request. */
	private DummySession idleSession() throws Exception {
		DummySession session = new DummySession();
		session.setAttribute(SessionManager.ATTR_SESSION_IDX, 1);
		session.setAttribute(SessionManager.ATTR_SESSION_NAME, SessionManager.SESSION_NAME_AGENT);
		// MINA's DummySession calls its handler's messageSent for each message it writes. This
		// handler records each outgoing AgentMessage so the tests can inspect and answer the
		// request.
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				written.add((AgentMessage) message);
			}
		});
		handler.sessionOpened(session);
		// The test relies on this idle event to produce the P2 request that the next test line
		// reads from written.get(0).
		handler.sessionIdle(session, IdleStatus.BOTH_IDLE);
		return session;
	}

	private void answer(DummySession session, String resultCode) throws Exception {
		// The reply is built from the newest captured request, so it matches that request rather
		// than an older one.
		AgentMessage response = written.get(written.size() - 1).createResponse();
		// The result message is left empty because only the code is checked.
		response.setBodyData(new AliveResponseBody(resultCode, "").toBodyData());
		handler.messageReceived(session, response);
	}

	@Test
	public void onlyA1000AnswerKeepsTheSessionOpen() throws Exception {
		DummySession session = idleSession();
		assertEquals("P2", written.get(0).getJobCode());
		answer(session, "1000");
		assertFalse(session.isClosing());

		// This answer again replies to the request captured at idle; only the code changes, and
		// 1001 is expected to close the session.
		answer(session, "1001");
		assertTrue(session.isClosing());
	}

	@Test
	public void noAnswerWithinMessageTimeoutClosesTheSession() throws Exception {
		DummySession session = idleSession();
		// The session must still be open 1.5 seconds after the request, so the configured timeout
		// has to be longer than that. The fixture then waits until isClosing turns true.
		Thread.sleep(1500);
		assertFalse(session.isClosing());
		AgentFixture.waitFor("the alive timeout to close the session", () -> session.isClosing());
	}
}
