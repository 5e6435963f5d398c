/*
 * Drives each agent connection through its MINA lifecycle. When a session opens, it gets its own
 * TransactionManager, which reports to an AgentTransactionListener. When the session goes idle,
 * that manager issues an alive request and tracks it as a transaction with a timeout, so a missing
 * reply reaches the listener. Incoming messages are handed to whatever controller the resolver
 * picks. On close, the manager is disabled and agent sessions are dropped from the session
 * manager. sessionIdle reads the manager stored by sessionOpened, so it depends on sessionOpened
 * having run first.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.controller.AgentController;
import com.evtavik.mgw.dbagent.controller.AgentControllerResolver;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.AliveRequestBody;
import com.uangel.platform.common.Env;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.transaction.Transaction;
import com.uangel.platform.transaction.TransactionManager;

import java.net.SocketAddress;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class AgentIoHandler extends IoHandlerAdapter {

	/**
	 * When the resolver is null, messageReceived drops every incoming message.
	 */
	private AgentControllerResolver controllerResolver;
	
	public AgentIoHandler(AgentControllerResolver controllerResolver) {
		super();
		this.controllerResolver = controllerResolver;
	}
	
	public void sessionOpened(IoSession session) throws Exception {
		
		SocketAddress remoteAddr = session.getRemoteAddress();		
		TraceLog.info("Session Connected [%s]", remoteAddr.toString());
		
		// Each session gets its own manager, so transaction ids and timeouts belong to this
		// connection. The listener is attached before the manager is stored, so every later
		// transaction reports to it.
		TransactionManager txManager = new TransactionManager();
		txManager.addTransactionListner(new AgentTransactionListener());
		
		session.setAttribute(SessionManager.ATTR_TX_MANAGER, txManager);		
	}
	
	public void sessionClosed(IoSession session) throws Exception {
		
		Integer sessionIdx = (Integer) session.getAttribute(SessionManager.ATTR_SESSION_IDX);
		String sessionName = (String) session.getAttribute(SessionManager.ATTR_SESSION_NAME);
		SocketAddress remoteAddr = (SocketAddress) session.getAttribute(SessionManager.ATTR_REMOTE_ADDR);
		
		TraceLog.info("Session Closed [SessionName:%s, SessionIdx:%s, RemoteAddr:%s]", sessionName, sessionIdx, remoteAddr);
		
		TransactionManager txManager = (TransactionManager) session.getAttribute(SessionManager.ATTR_TX_MANAGER);
		
		// The manager is null when sessionOpened did not store one for this session.
		if (txManager != null) {
			txManager.disable();
		}
		
		// The constant comes first so a null sessionName does not throw. Only "AGNT" sessions are
		// removed from the session manager.
		if(SessionManager.SESSION_NAME_AGENT.equals(sessionName)) {
			DBAgent.getInstance().getSessionManager().removeAgentSession(session);			
		}
	}
	
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		TraceLog.printStackTrace(cause);
		
		if (session.isConnected()) {
			// Passing true closes the session at once, without waiting for queued writes to flush.
			session.close(true);
		}
	}
	
	public void messageSent(IoSession session, Object obj) throws Exception {
		
	}
	
	public void messageReceived(IoSession session, Object obj) throws Exception {
				
		// The cast expects the decoder to produce an AgentMessage; any other object throws, and
		// MINA routes the exception to exceptionCaught, which closes the session.
		AgentMessage message = (AgentMessage) obj;
		
		if(controllerResolver != null) {
			AgentController controller = controllerResolver.getController(message);
			// Messages with no matching controller are ignored without any log entry.
			if(controller != null) {
				controller.handleMessage(message, session);
			}
		}
	}
	
	public void sessionIdle(IoSession session, IdleStatus idleStatus) throws Exception {
		
		TransactionManager txManager = (TransactionManager) session.getAttribute(SessionManager.ATTR_TX_MANAGER);
		
		// Every idle event takes a new id from this session's manager, and the id is set on the
		// message so the reply can be matched to its transaction.
		long txId = txManager.newTransactionId();
		
		AgentMessage message = new AgentMessage();				
		message.setJobCode(AgentMessage.JOB_ALIVE);		
		message.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
		message.setVersion(AgentCode.PROTOCOL_VERSION);		
		message.setClientType(String.format("%02d", AgentCode.CLIENT_TYPE_DB));
		message.setClientVersion(AgentCode.AGENT_VERSION_3);
		message.setTransactionId(txId);	
		
		Integer sessionIdx = (Integer) session.getAttribute(SessionManager.ATTR_SESSION_IDX);		
		
		// only the first session reports heap usage
		if(sessionIdx == 0) {
			
			long heapMax = Runtime.getRuntime().maxMemory();
			long heapAllocated = Runtime.getRuntime().totalMemory();
			long heapFree = Runtime.getRuntime().freeMemory();
			// heapUsed is a float so the division below is done in floating point; with longs, 400
			// / 1000 would give 0. For example, allocated 512, free 112 and max 1000 give used
			// 400, which is 40% in use and 60% free.
			float heapUsed = heapAllocated - heapFree;
			
			float heapUsePercent = (heapUsed / heapMax) * 100;
			float heapFreePercent = 100 - heapUsePercent;
						
			TraceLog.debug("userMeomry : [%d]", (int)heapUsed);
			TraceLog.debug("FreeMemory : [%d]", (int)heapFree);
			TraceLog.debug("TotalMemory : [%d]", (int)heapAllocated);
			TraceLog.debug("MaxMemory : [%d]", (int)heapMax);
						
			// The threshold comes from HEAPMEM_ALRAM and defaults to 10. A free share of 60 sends
			// the success code, while a free share of 8 puts "2050" in the body instead.
			if(heapFreePercent <= Env.getInt("HEAPMEM_ALRAM", 10)){
				TraceLog.warn("Heap Memery Usage Over [FreeHeap:%.1f]", heapFreePercent);
				
				AliveRequestBody body = new AliveRequestBody("2050");
				body.setResultCode("2050");
				message.setBodyData(body.toBodyData());				
			}else{
				TraceLog.info("Check Heap Memery Usage [FreeHeap:%.1f]", heapFreePercent);
				
				AliveRequestBody body = new AliveRequestBody(AgentCode.RESULT_CODE_SUCCESS);
				body.setResultCode(AgentCode.RESULT_CODE_SUCCESS);
				message.setBodyData(body.toBodyData());				
			}			
		}else {			
			AliveRequestBody body = new AliveRequestBody(AgentCode.RESULT_CODE_SUCCESS);	
			body.setResultCode(AgentCode.RESULT_CODE_SUCCESS);
			message.setBodyData(body.toBodyData());
		}
		
		session.write(message);			
		
		// The transaction is registered with a timeout from MESSAGE_TIMEOUT, default 10000. The
		// session is stored under "session" because AgentTransactionListener reads that key to log
		// and close the connection when the timeout fires.
		Transaction tx = txManager.newTransaction(message, Env.getLong("MESSAGE_TIMEOUT", 10000));
		tx.setAttribute("session", session);
	}	
}
