/*
 * Keeps one authenticated MINA session for each agent server. The server address list comes from a
 * ServerList request on a short-lived session to the noti server, retried every second until it
 * succeeds. Each address is then connected and sent an auth request. Only sessions that pass are
 * stored in agentSessions, keyed by their index in that list. Attributes set at connect time let
 * removeAgentSession find a session's map entry later. The public methods that change state
 * synchronize on this object.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.AuthRequestBody;
import com.evtavik.mgw.dbagent.message.AuthResponseBody;
import com.evtavik.mgw.dbagent.message.ServerListRequestBody;
import com.evtavik.mgw.dbagent.message.ServerListResponsebody;
import com.evtavik.mgw.dbagent.util.SessionUtil;
import com.uangel.platform.common.Env;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.util.StringUtil;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SessionManager {
	
	public static final String ATTR_SESSION_IDX = "sessionIdx";
	public static final String ATTR_SESSION_NAME = "sessionName";
	public static final String ATTR_TX_MANAGER = "txManager";
	public static final String ATTR_REMOTE_ADDR = "remoteAddr";
	
	public static final String SESSION_NAME_NOTI = "NOTI";
	public static final String SESSION_NAME_AGENT = "AGNT";
	
	private NioSocketConnector ioConnector;
	private SocketAddress notiAddr;
	private List<InetSocketAddress> agentAddrList;
	/**
	 * MessageDigest is not thread-safe; it is used only from methods reached through synchronized
	 * callers.
	 */
	private MessageDigest msgDigest;
	/**
	 * The key is the session's index in agentAddrList, so a missing key marks an address that
	 * still needs a connection.
	 */
	private Map<Integer, IoSession> agentSessions = new HashMap<Integer, IoSession>();
	
	public SessionManager(NioSocketConnector ioConnector, SocketAddress notiAddr) {
		this.ioConnector = ioConnector;
		this.notiAddr = notiAddr;
	
		try {
			msgDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			TraceLog.error(e.getMessage(), e);
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
	
	/**
	 * closeAllSession empties the map, so the following checkAndConnect fetches a fresh address
	 * list before reconnecting.
	 */
	public synchronized void initSession() {
		closeAllSession();
		checkAndConnect();
	}
	
	private void closeAllSession() {
		if (agentSessions.size() > 0) {
			TraceLog.info("Close all agent session!!! [SessionCount:%d]", 
					agentSessions.size());
			
			Set<Map.Entry<Integer, IoSession>> entrySet = agentSessions.entrySet();
			for (Map.Entry<Integer, IoSession> entry : entrySet) {
				IoSession session = entry.getValue();
				// close(true) closes at once, without waiting for queued writes to flush.
				session.close(true);
			}
			
			agentSessions.clear();
		}
	}
	
	public synchronized void checkAndConnect() {
		// The list is fetched again only when no session is held, so existing keys stay aligned
		// with the list they came from.
		if (agentSessions.isEmpty()) {
			agentAddrList = queryAgentAddrList();
		}
		
		int count = agentAddrList.size();
		int sessionIdx = 0;
		// Fills only the gaps. With three addresses and only index 1 missing, just index 1 is
		// reconnected.
		while (sessionIdx < count) {
			IoSession session = agentSessions.get(sessionIdx);
			if (session == null) {
				InetSocketAddress agentAddr = agentAddrList.get(sessionIdx);
				IoSession agentSession = connect(agentAddr, sessionIdx, SESSION_NAME_AGENT);
				if (agentSession != null) {
	        		//sendHoldingCount 초기화
	        		if (!DBAgent.getInstance().getSendHoldingMap().containsKey(agentSession.getRemoteAddress().toString())) {
	        			DBAgent.getInstance().getSendHoldingMap().put(agentSession.getRemoteAddress().toString(), 0L);
	        		}
					
					if (authorizeSession(agentSession)) {
						agentSessions.put(sessionIdx, agentSession);
						TraceLog.info("Add Agent Session [SessionIdx:%d, RemoteAddr:%s]", 
								sessionIdx, agentSession.getRemoteAddress());						
					} else {
						// A failed auth leaves the index empty, so the next checkAndConnect tries
						// that address again.
						agentSession.close(true);
					}
				}
			}
			
			sessionIdx++;
		}
	}
	
	public synchronized void removeAgentSession(IoSession session) {
		// The session must have come from connect, which sets these attributes; a null name would
		// fail at the equals call.
		Integer sessionIdx = (Integer) session.getAttribute(ATTR_SESSION_IDX);
		String sessionName = (String) session.getAttribute(ATTR_SESSION_NAME);
		SocketAddress remoteAddr = (SocketAddress) session.getAttribute(ATTR_REMOTE_ADDR);

		// NOTI sessions are never stored, so only AGNT sessions touch the map.
		if (sessionName.equals(SESSION_NAME_AGENT)) {
			IoSession removedSession = agentSessions.remove(sessionIdx);
			// A null result means this index held no stored session, for example an AGNT session
			// closed after failing auth.
			if (removedSession == null) {
				TraceLog.error("Exist Not Managed Agent Session [SessionName:%s, SessionIdx:%s, RemoteAddr:%s]",
						sessionName, sessionIdx, remoteAddr);
			} else {
				TraceLog.info("Remove Agent Session!!! [SessionName:%s, SessionIdx:%s, RemoteAddr:%s]",
						sessionName, sessionIdx, remoteAddr);
			}
		}
	}
	
	/**
	 * Blocks until a ServerList request succeeds. There is no limit on attempts, and the only
	 * other way out is the process exit on a duplicate agent.
	 */
	private List<InetSocketAddress> queryAgentAddrList() {
		List<InetSocketAddress> agentAddrList = null;
		
		String userId = Env.getValue("USER_ID");
		String agentId = Env.getValue("AGENT_ID");
		
		//비밀번호 MD5 후 base64 인코딩
		String passwd = StringUtil.base64Encode(msgDigest.digest(Env.getValue("USER_PW").getBytes()));

		// Zero-pads to two digits, so CLIENT_TYPE 3 becomes "03".
		String clientType = String.format("%02d", Env.getInt("CLIENT_TYPE", 0));
		
		//비밀번호 체크 (값은 로그에 남기지 않음)
		TraceLog.info("MD5[%s]",String.valueOf(msgDigest.digest(Env.getValue("USER_PW").getBytes())));
		TraceLog.info("PW[%s]","****");

		int loopCount = 0;
		while (agentAddrList == null) {
			try {
				// No wait before the first attempt; every retry waits one second.
				if (loopCount > 0) {
					Thread.sleep(1000);
				}
				
				IoSession notiSession = connect(notiAddr, 1, SESSION_NAME_NOTI);
				if (notiSession != null) {
					AgentMessage request = new AgentMessage();
					request.setJobCode(AgentMessage.JOB_SERVER_LIST);
					request.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
					request.setVersion(AgentCode.PROTOCOL_VERSION);
					request.setClientType(clientType);
					request.setClientVersion(AgentCode.AGENT_VERSION_3);
					request.setTransactionId(1000000000L);
					
					ServerListRequestBody reqBody = new ServerListRequestBody();
					reqBody.setUserId(userId);
					reqBody.setAgentId(agentId);
					reqBody.setPassword(passwd);
					
					request.setBodyData(reqBody.toBodyData());
					
					AgentMessage response = SessionUtil.writeAndWaitResponse(notiSession, request);
					
					if (response != null) {
						ServerListResponsebody respBody = ServerListResponsebody.parseBodyData(response.getBodyData());
						
						TraceLog.info("Receive serverList response [ResultCode:%s, ResultMsg:%s, SubmitTps:%d, ServerCount:%d]",
								respBody.getResultCode(), respBody.getResultMsg(), respBody.getTps(), respBody.getServerCount());
						
						//성공일 경우
						if (respBody.getResultCode().equals(AgentCode.RESULT_CODE_SUCCESS)) {
							DBAgent.setSubmitTps(respBody.getTps());
							agentAddrList = respBody.getServerAddressList();
							for (int i=0;i<agentAddrList.size();i++) {
								TraceLog.info("Agent Server Address_%d [%s]", i+1, agentAddrList.get(i));
							}
							// After the first success, a later duplicate-agent answer is only
							// logged and retried, not treated as a reason to exit.
							DBAgent.setIsFirstConnectionTry(false);
						} else {
							//첫 접속 시 이미 실행 중인 AgentID면 종료
							if (respBody.getResultCode().equals(AgentCode.RESULT_CODE_DUPLICATE_AGENT) && DBAgent.getIsFirstConnectionTry()) {
								TraceLog.info("AgentID[%s] is already running. DBAgent is terminated!", agentId);
								System.exit(1);
							}
							
							TraceLog.error("[%d] ServerList request fail!!! [ResultCode:%s, ResultMsg:%s]",
									loopCount, respBody.getResultCode(), respBody.getResultMsg());
						}
					} else {
						TraceLog.error("[%d] ServerList request timeout!!! [UserId:%s, AgnetId:%s, Passwd:%s]",
								loopCount, userId, agentId, "****");
					}
					
					// The noti session is closed after every attempt, whatever the result.
					notiSession.close(true);
				} else {
					TraceLog.error("[%d] NotiServer Connection Fail!!! [%s]", 
							loopCount, ioConnector.getDefaultRemoteAddress());
				}
			} catch (InterruptedException e) {
				// An interrupt is logged and the loop goes on; finally still advances loopCount,
				// so later attempts sleep first.
				TraceLog.printStackTrace(e);
			} finally {
				++loopCount;
			}
		}
		
		return agentAddrList;
	}
	
	/**
	 * Returns true only when a response arrives and its result code is the success code; a timeout
	 * (null response) or any other code returns false.
	 */
	private boolean authorizeSession(IoSession session) {
		boolean isAuth = false;
		String userId = Env.getValue("USER_ID");
		String agentId = Env.getValue("AGENT_ID");
		
		//비밀번호 MD5 후 base64 인코딩
		String passwd = StringUtil.base64Encode(msgDigest.digest(Env.getValue("USER_PW").getBytes()));

		String clientType = String.format("%02d", Env.getInt("CLIENT_TYPE", 0));
		
		AgentMessage authReqMsg = new AgentMessage();
		authReqMsg.setJobCode(AgentMessage.JOB_AUTH);
		authReqMsg.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
		authReqMsg.setVersion(AgentCode.PROTOCOL_VERSION);
		authReqMsg.setClientType(clientType);
		authReqMsg.setClientVersion(AgentCode.AGENT_VERSION_3);
		authReqMsg.setTransactionId(1000000000L);
		
		AuthRequestBody authReqBody = new AuthRequestBody(userId, agentId, passwd);
		authReqMsg.setBodyData(authReqBody.toBodyData());
		
		TraceLog.info("Send auth request [UserId:%s, AgentId:%s]", userId, agentId);
		
		AgentMessage authRespMsg = SessionUtil.writeAndWaitResponse(session, authReqMsg);
		
		if (authRespMsg != null) {
			AuthResponseBody authRespBody = AuthResponseBody.parseBodyData(authRespMsg.getBodyData());
			String resultCode = authRespBody.getResultCode();
			String resultMsg = authRespBody.getResultMsg();
			
			TraceLog.info("Receive auth response [ResultCode:%s, ResultMsg:%s]", resultCode, resultMsg);
			
			//성공일 경우
			if (resultCode.equals(AgentCode.RESULT_CODE_SUCCESS)) {
				isAuth = true;
			} else {
				TraceLog.error("Auth request fail!!! [ResultCode:%s, ResultMsg:%s]",
						resultCode, resultMsg);
			}
		} else {
			TraceLog.error("Auth request timeout!!! [UserId:%s, AgnetId:%s, Passwd:%s]",
					userId, agentId, "****");
		}
		
		return isAuth;
	}
	
	public synchronized List<IoSession> getAllSession() {
		// Copies the values while holding the lock, so callers can iterate the copy after the lock
		// is released.
		List<IoSession> sessions = new ArrayList<IoSession>();
		
		Set<Map.Entry<Integer, IoSession>> entrySet = agentSessions.entrySet();
		for (Map.Entry<Integer, IoSession> entry : entrySet) {
			sessions.add(entry.getValue());
		}
		return sessions;
	}
	
	/**
	 * Blocks until the connect attempt finishes and returns null when it fails. The stored
	 * attributes are what removeAgentSession reads back.
	 */
	private IoSession connect(SocketAddress sockAddr, int sessionIdx, String sessionName) {
		IoSession session = null;
		
		ConnectFuture connFuture = ioConnector.connect(sockAddr);
		connFuture.awaitUninterruptibly();

		if (connFuture.isConnected()) {
			session = connFuture.getSession();
			
			session.setAttribute(ATTR_SESSION_IDX, sessionIdx);
			session.setAttribute(ATTR_SESSION_NAME, sessionName);
			session.setAttribute(ATTR_REMOTE_ADDR, session.getRemoteAddress());
		}
		return session;
	}

	public List<InetSocketAddress> getAgentAddrList() {
		return agentAddrList;
	}

	public Map<Integer, IoSession> getAgentSessions() {
		// Returns the live map itself, so access through it is outside this object's lock.
		return agentSessions;
	}

	public int getAgentSessionCount() {
		return agentSessions.size();
	}

	public NioSocketConnector getIoConnector() {
		return ioConnector;
	}
}
