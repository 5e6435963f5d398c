/*
 * Applies control requests from the peer and answers each one with a result code and message. The
 * update-TPS command sets the agent-wide submit rate. The send-hold command records, in the
 * DBAgent holding map keyed by remote address, the time when sending may resume. Any other command
 * gets a not-allowed result. Responses that arrive under this job code are only logged as
 * unsupported.
 */
package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.DBAgent;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.ControlRequestBody;
import com.evtavik.mgw.dbagent.message.ControlResponseBody;
import com.uangel.platform.log.TraceLog;

import java.util.Date;

import org.apache.mina.core.session.IoSession;

/**
 * The Class ControlMsgController.
 */
public class ControlMsgController extends AbstractAgentController{

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleRequest(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleRequest(AgentMessage message, IoSession session) {
		ControlRequestBody body = ControlRequestBody.parseBodyData(message.getBodyData());
		String ctrlCmd = body.getControlCommand();
		String ctrlVal = body.getControlValue();
		
		TraceLog.info("Receive control request [Command:%s, Value:%s]", ctrlCmd, ctrlVal);
		
		String resultCode = AgentCode.RESULT_CODE_SUCCESS;
		String resultMsg = "success";
		//사용 TPS 조정
		if (ctrlCmd.equals(AgentCode.CTRL_CMD_UPDATE_TPS)) {  
			// A value that is not a number throws NumberFormatException here, before any response
			// is written.
			int tps = Integer.parseInt(ctrlVal);
			DBAgent.setSubmitTps(tps);
			TraceLog.info("Change submit tps [TPS:%d]", tps);
		} else if (ctrlCmd.equals(AgentCode.CTRL_CMD_SEND_HOLD)) {
			// hold sending for this session for the given number of minutes (0 releases the hold)
			String sessionIp = session.getRemoteAddress().toString();
			// The map key is the remote address in its toString form, so the hold is stored per
			// printed address.
			TraceLog.info("Receive Control cmd:%s val:%s", ctrlCmd, ctrlVal);	
			if (Long.parseLong(ctrlVal) == 0) {				
				TraceLog.info("Session[%s] Send Message...", sessionIp);
				// Storing 0 keeps the address in the map instead of removing the entry.
				DBAgent.getInstance().getSendHoldingMap().put(sessionIp, 0l);
			} else {
				// The stored value is an absolute deadline in epoch milliseconds: a value of 5 at
				// time T gives T + 5 * 60 * 1000, which is T + 300000.
				long holdingTime = new Date().getTime() + Long.parseLong(ctrlVal) * 60L * 1000L;				
				DBAgent.getInstance().getSendHoldingMap().put(sessionIp, holdingTime);
				TraceLog.info("Session[%s] Holding Time[%s]", sessionIp, Long.toString(holdingTime));
			}
		} else {
			TraceLog.error("Not supported control command [Command:%s, Value:%s]", ctrlCmd, ctrlVal);
			// An unknown command still gets a response carrying the not-allowed code instead of
			// being dropped.
			resultCode = AgentCode.RESULT_CODE_NOT_ALLOW;
			resultMsg = "not supported control command";
		}
		
		// Every command path that does not throw reaches this point and writes exactly one
		// response.
		AgentMessage response = message.createResponse();
		ControlResponseBody respBody = new ControlResponseBody(resultCode, resultMsg);
		response.setBodyData(respBody.toBodyData());
		
		session.write(response);
		
		TraceLog.info("Send control response [Code:%s, Msg:%s]", resultCode, resultMsg);

	}

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleResponse(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleResponse(AgentMessage message, IoSession session) {
		// No control response is expected from the peer, so one that arrives is only logged.
		TraceLog.error("Receive not supported message [JobCode:%s, InvokeType:%s]", message.getJobCode(), message.getInvokeType());
	}

}
