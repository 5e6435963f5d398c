/*
 * Handles delivery reports that the peer sends as requests. The body's message id, send and
 * receive times, result and telco id are written through the DAO. A success response carrying the
 * same message id is then sent back. Responses that arrive under this job code are only logged as
 * unsupported.
 */
package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.db.AgentDao;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.ReportRequestBody;
import com.evtavik.mgw.dbagent.message.ReportResponseBody;
import com.uangel.platform.log.TraceLog;

import org.apache.mina.core.session.IoSession;

/**
 * The Class ReportMsgController.
 */
public class ReportMsgController extends AbstractAgentController {

	/**
	 * The DAO is given at construction and is used here only to record delivery results.
	 */
	private AgentDao submitDao;
	
	/**
	 * Instantiates a new report msg controller.
	 *
	 * @param submitDao the submit dao
	 */
	public ReportMsgController(AgentDao submitDao) {
		this.submitDao = submitDao;
	}
	
	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleRequest(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleRequest(AgentMessage message, IoSession session) {
		ReportRequestBody body = ReportRequestBody.parseBodyData(message.getBodyData());
		String cmpMsgId = body.getCmpMsgId();
		String sendTime = body.getMsgSendTime();
		String rcvTime = body.getMsgReceiveTime();
		String resultVal = body.getResultCode();
		String telcoId = body.getTelcoId();
		
		TraceLog.info("Receive report request [CmpMsgId:%s, SendTime:%s, RcvTime:%s, Result:%s, TelcoID:%s]", cmpMsgId, sendTime, rcvTime, resultVal, telcoId);
		
		// The database update runs before the reply, so if it throws, no response is written to
		// the peer.
		submitDao.updateDeliveryResult(cmpMsgId, sendTime, rcvTime, resultVal, telcoId);
		TraceLog.info("Update delivery result [cmp_msg_id:%s, reg_snd_dttm:%s, reg_rcv_dttm:%s, rslt_val:%s, telco_id:%s]", cmpMsgId, sendTime, rcvTime, resultVal, telcoId);
		
		// make report message		
		AgentMessage response = message.createResponse();
		// set Report response body
		String resultCode = AgentCode.RESULT_CODE_SUCCESS;
		// The result is fixed at success, and no outcome of the update call is checked.
		String resultMsg = "success";
		// The response carries the same cmpMsgId as the request.
		ReportResponseBody respBody = new ReportResponseBody(cmpMsgId, resultCode, resultMsg);
		response.setBodyData(respBody.toBodyData());
		session.write(response);
		
		TraceLog.info("Send report response [CmpMsgId:%s, Code:%s, Msg:%s]", cmpMsgId, resultCode, resultMsg);
		
	}

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleResponse(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleResponse(AgentMessage message, IoSession session) {
		// A report response from the peer is not expected here, so it is only logged.
		TraceLog.error("Receive not supported message [JobCode:%s, InvokeType:%s]", message.getJobCode(), message.getInvokeType());
	}

}
