package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.message.AgentMessage;

/**
 * The Interface AgentControllerResolver.
 */
public interface AgentControllerResolver {

	/**
	 * Gets the controller.
	 *
	 * @param message the message
	 * @return the controller
	 */
	AgentController getController(AgentMessage message);
	
}
