/*
 * Processes submit responses from the peer and records each outcome in the database. The result
 * code settles the matching transaction in the session's TransactionManager and decides the status
 * that is written back through the DAO. Submit requests that arrive under this job code are only
 * logged as unsupported.
 */
package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.DBAgent;
import com.evtavik.mgw.dbagent.SessionManager;
import com.evtavik.mgw.dbagent.db.AgentDao;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.SubmitResponseBody;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.transaction.Transaction;
import com.uangel.platform.transaction.TransactionManager;

import org.apache.mina.core.session.IoSession;

/**
 * The Class SubmitMsgController.
 */
public class SubmitMsgController extends AbstractAgentController {

	private AgentDao submitDao;
	
	/**
	 * Instantiates a new submit msg controller.
	 *
	 * @param submitDao the submit dao
	 */
	public SubmitMsgController(AgentDao submitDao) {
		this.submitDao = submitDao;
	}
	
	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleRequest(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleRequest(AgentMessage message, IoSession session) {
		// This side does not accept submit requests, so one that arrives is only logged and gets
		// no reply.
		TraceLog.error("Receive not supported message [JobCode:%s, InvokeType:%s]", message.getJobCode(), message.getInvokeType());
	}

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleResponse(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleResponse(AgentMessage message, IoSession session) {
		SubmitResponseBody body = SubmitResponseBody.parseBodyData(message.getBodyData());
		String cmpMsgId = body.getCmpMsgId();
		// This is the default status, which stays when the result is success or when no
		// transaction matched.
		String smsStatus = AgentCode.STATUS_RCV_SUBMIT;
		String resultCode = body.getResultCode();
		String resultMsg = body.getResultMsg();
		
		TraceLog.info("Receive submit response [CmpMsgId:%s, Code:%s, Msg:%s]", cmpMsgId, resultCode, resultMsg);
		
		TransactionManager txMng = (TransactionManager)session.getAttribute(SessionManager.ATTR_TX_MANAGER);
		
		if(txMng != null) {
			
			long txId = message.getTransactionId();
			
			Transaction tx = txMng.getTransaction(txId);
			
			// Without a matching transaction nothing is marked, and the status stays at its
			// default unless the TPS check below changes it.
			if(tx != null) {
				
				if(resultCode.equals(AgentCode.RESULT_CODE_SUCCESS)) {
					txMng.successTransaction(txId);
				} else {
					
					if(resultCode.equals(AgentCode.RESULT_CODE_MSG_SIZE_ERROR)) {
						TraceLog.error("Content_mime_type Error or MSG Length Over!!");
					}
					
					txMng.failTransaction(txId);
					// A failed submit with a known transaction is marked complete.
					smsStatus = AgentCode.STATUS_COMPLETE;
				}
				
			} else {
				TraceLog.error("Not exist trnasaction of submit message [TxId:%s, CmpMsgId:%s]", txId, cmpMsgId);
			}
			
		}
		
		// This check comes after the transaction block, so a TPS-over result replaces any earlier
		// status with DB-ready, even when no manager or transaction was found.
		if(resultCode.equals(AgentCode.RESULT_CODE_TPS_OVER)) {
			TraceLog.warn("Submit result is TPS ERROR!!! [CmpMsgId:%s]", cmpMsgId);
			smsStatus = AgentCode.STATUS_DB_READY;
		}
		
		// In old-agent mode the chosen status is mapped through changeOldSmsStatus as the last
		// step, after all the other rules.
		if(DBAgent.isOldAgent()) {
			smsStatus = AgentCode.changeOldSmsStatus(smsStatus);
		}
		
		// The update runs for every parsed response, whether or not a transaction matched, and is
		// keyed by cmpMsgId.
		submitDao.updateSubmitResult(cmpMsgId, smsStatus, resultCode);
		TraceLog.info("Update submit result [cmp_msg_id:%s, sms_status:%s, rstl_val:%s]", cmpMsgId, smsStatus, resultCode);
	}

}
