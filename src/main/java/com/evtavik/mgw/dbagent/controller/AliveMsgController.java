/*
 * Handles alive messages on a session. An incoming request is answered at once on the same session
 * with a success body. An incoming response is matched by its transaction id against the session's
 * TransactionManager attribute and marked succeeded or failed. A failed result also closes the
 * session.
 */
package com.evtavik.mgw.dbagent.controller;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.SessionManager;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.AliveResponseBody;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.transaction.Transaction;
import com.uangel.platform.transaction.TransactionManager;

import org.apache.mina.core.session.IoSession;

/**
 * The Class AliveMsgController.
 */
public class AliveMsgController extends AbstractAgentController {

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleRequest(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleRequest(AgentMessage message, IoSession session) {
		AgentMessage resp = message.createResponse();
		
		TraceLog.info("Receive alive request [RemoteAddr:%s]", session.getRemoteAddress());
		
		// The reply always reports success, and nothing is checked before answering.
		AliveResponseBody body = new AliveResponseBody(AgentCode.RESULT_CODE_SUCCESS, "success");
		resp.setBodyData(body.toBodyData());
		session.write(resp);
	}

	/* (non-Javadoc)
	 * @see com.evtavik.mgw.dbagent.controller.AbstractAgentController#doHandleResponse(com.evtavik.mgw.dbagent.message.AgentMessage, org.apache.mina.core.session.IoSession)
	 */
	@Override
	protected void doHandleResponse(AgentMessage message, IoSession session) {		
		AliveResponseBody body = AliveResponseBody.parseBodyData(message.getBodyData());
		String resultCode = body.getResultCode();
		String resultMsg = body.getResultMsg();
		
		TraceLog.info("Receive alive response [Code:%s, Msg:%s]", resultCode, resultMsg);

		// The manager is read from a session attribute; when it is absent, the response is only
		// logged.
		TransactionManager txMng = (TransactionManager)session.getAttribute(SessionManager.ATTR_TX_MANAGER);
		
		if(txMng != null) {
			
			long txId = message.getTransactionId();
			
			Transaction tx = txMng.getTransaction(txId);
			
			// A missing transaction is only logged, and the success or fail call below still runs
			// with the same id.
			if(tx == null) {
				TraceLog.error("Not exist trnasaction of alive message [TxId:%s]", txId);
			}
			
			if(resultCode.equals(AgentCode.RESULT_CODE_SUCCESS)) {
				txMng.successTransaction(txId);
			} else {
				txMng.failTransaction(txId);
				// Any result other than success closes the session; passing true closes it
				// immediately instead of waiting for queued writes.
				session.close(true);
			}
				
		}
	}

}
