/*
 * Receives lifecycle callbacks from a session's TransactionManager and acts only on timeouts. An
 * alive request that times out closes its session; a submit request that times out is only logged,
 * together with the CmpMsgId parsed from its body; other job codes are ignored. Both branches read
 * the "session" attribute, which the transaction's creator must set.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.SubmitRequestBody;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.transaction.Transaction;
import com.uangel.platform.transaction.TrasactionListner;

import org.apache.mina.core.session.IoSession;

public class AgentTransactionListener implements TrasactionListner {

	public void onCreateTransaction(Transaction transaction) {
		
	}
	
	public void onSuccessTransaction(Transaction transaction) {
	
	}
	
	public void onTimeoutTransaction(Transaction transaction) {
		
		AgentMessage msg = (AgentMessage)transaction.getRequest();
		
		if (msg.getJobCode().equals(AgentMessage.JOB_ALIVE)) {
			IoSession session = (IoSession)transaction.getAttribute("session");
			
			TraceLog.error("Alive Message Timeout [TxId:%d, ExpireInterval:%d, RemoteAddress:%s]",
						transaction.getTransactionId()
						, transaction.getExpireInterval()
						, session.getRemoteAddress());
			// Closing the session makes MINA call AgentIoHandler.sessionClosed, which disables the
			// manager and removes the agent session.
			session.close(true);
		}else if(msg.getJobCode().equals(AgentMessage.JOB_SUBMIT)){
			// The body is parsed only to put CmpMsgId in the log, and the session stays open.
			SubmitRequestBody submitReqBody = SubmitRequestBody.parseBodyData(msg.getBodyData());
			String cmpMsgId = submitReqBody.getCmpMsgId();
			
			IoSession session = (IoSession)transaction.getAttribute("session");
			
			TraceLog.error("Submit Message Timeout [TxId:%s, CmpMsgId:%s, ExpireInterval:%d, RemoteAddress:%s]",
					transaction.getTransactionId()
					, cmpMsgId
					, transaction.getExpireInterval()
					, session.getRemoteAddress());
		}
	}
	
	public void onFailTransaction(Transaction transaction) {
	
	}

}
