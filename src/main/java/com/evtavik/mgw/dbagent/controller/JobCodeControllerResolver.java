package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.message.AgentMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class JobCodeControllerResolver.
 */
public class JobCodeControllerResolver implements AgentControllerResolver {
	
	/**
	 * Job code to controller; stays null until one of the setters runs.
	 */
	private Map<String, AgentController> controllers;
	
	/**
	 * Gets the controllers.
	 *
	 * @return the controllers
	 */
	public Map<String, AgentController> getControllers() {
		return controllers;
	}

	/**
	 * Sets the controllers.
	 *
	 * @param controllers the controllers
	 */
	public void setControllers(Map<String, AgentController> controllers) {
		// Replaces the whole map, dropping controllers added earlier with setController.
		this.controllers = controllers;
	}
	
	/**
	 * Sets the controller.
	 *
	 * @param jobCode the job code
	 * @param controller the controller
	 */
	public void setController(String jobCode, AgentController controller) {
		if(controllers == null) {
			controllers = new HashMap<>();
		}
		controllers.put(jobCode, controller);
	}

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AgentControllerResolver#getController(com.evtavik.mgw.dbagent.message.AgentMessage)
	 */
	@Override
	public AgentController getController(AgentMessage message) {
		// Returns null for an unknown job code; throws NullPointerException if no controller was
		// ever set.
		return controllers.get(message.getJobCode());
	}

}
