package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.message.AgentMessage;

import org.apache.mina.core.session.IoSession;

/**
 * The Interface AgentController.
 */
public interface AgentController {
	
	/**
	 * Handle message.
	 *
	 * @param message the message
	 * @param session the session
	 */
	void handleMessage(AgentMessage message, IoSession session);
	
}
