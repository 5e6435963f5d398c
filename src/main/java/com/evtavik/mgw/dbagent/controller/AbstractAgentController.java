package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.SessionManager;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.uangel.platform.log.TraceLog;

import org.apache.mina.core.session.IoSession;

/**
 * The Class AbstractAgentController.
 */
public abstract class AbstractAgentController implements AgentController {

	@Override
	public void handleMessage(AgentMessage message, IoSession session) {
		String sessionName = (String)session.getAttribute(SessionManager.ATTR_SESSION_NAME);
		Integer sessionIdx = (Integer)session.getAttribute(SessionManager.ATTR_SESSION_IDX);
		
		// The trace label joins the two session attributes, e.g. "[agent3]"; a missing attribute
		// prints as "null".
		TraceLog.newTraceSession(String.format("[%s%s]", sessionName, sessionIdx));
		
		try {
			// invoke type "00" marks a request
			if(message.getInvokeType().equals(AgentMessage.INVOKE_TYPE_REQ)) {
				doHandleRequest(message, session);
			} else {
				doHandleResponse(message, session);
			}
		} finally {
			// Removed also when a handler throws, so the label never stays on the pool thread.
			TraceLog.removeTraceSession();
		}
	}
	
	/**
	 * Do handle request.
	 *
	 * @param message the message
	 * @param session the session
	 */
	protected abstract void doHandleRequest(AgentMessage message, IoSession session);
	
	/**
	 * Do handle response.
	 *
	 * @param message the message
	 * @param session the session
	 */
	protected abstract void doHandleResponse(AgentMessage message, IoSession session);

}
