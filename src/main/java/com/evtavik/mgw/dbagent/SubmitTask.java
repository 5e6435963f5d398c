/*
 * Runs as a timer task that, on each run, sends one block of message rows as submit requests over
 * the open agent sessions. The rows come from the list DBAgent loaded with its last doSelect. The
 * task first checks a configurable stop window and can fail waiting rows while the window is open.
 * Each row is marked as submitted in the DB before its request is written, and a timed transaction
 * is registered on that session. DBAgent holds the shared state: the block index, the list, the
 * reSelect flag and the reconnect flag. On a DB access error it sends an alive alarm with code
 * "2051", and on the next run it sends "2052" and asks for a reload.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.db.AgentDao;
import com.evtavik.mgw.dbagent.db.MessageVo;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.AliveRequestBody;
import com.evtavik.mgw.dbagent.message.SubmitRequestBody;
import com.uangel.platform.common.Env;
import com.uangel.platform.jdbc.exception.DataAccessException;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.transaction.Transaction;
import com.uangel.platform.transaction.TransactionManager;
import com.uangel.platform.util.DateUtil;
import com.uangel.platform.util.FileUtil;
import com.uangel.platform.util.StringUtil;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

/**
 * @brief 메시지를 DB에서 읽어 BizMG에게 발송하는 클래스
 *
 */
public class SubmitTask extends TimerTask {


	/**
	 * DAO used both to fail rows and to move a row's status before it is sent.
	 */
	private AgentDao agentDao;
	private SessionManager sessionManager;
	/**
	 * Written as two digits into every submit header, and also decides whether the user id is sent
	 * as the reserved id.
	 */
	private int clientType;
	/**
	 * Local copy of DBAgent's block index, read at the start of a run and read again just before
	 * it is incremented at the end.
	 */
	private int tpsBlockSeq;
	public SubmitTask(AgentDao agentDao, SessionManager sessionManager, int clientType){
		this.agentDao = agentDao;
		this.sessionManager = sessionManager;
		this.clientType = clientType;
	}

	/**
	 * @note		발송 Thread를 실행한다.
	 * @param 	없음
	 * @return	없음
	 */
	@Override
	public void run() {
		MessageVo messageVo = null;
		try{
			GregorianCalendar now = new GregorianCalendar();
			GregorianCalendar start = new GregorianCalendar();
			GregorianCalendar end = new GregorianCalendar();

			// A flag of 0 turns the stop window off and any other value turns it on; 2 also fails
			// the rows still waiting while the window is open.
			int submitStopFlag = Env.getInt("SUBMIT_STOP_FLAG", 0);
			int startHour   = Env.getInt("SUBMIT_STOP_START_HOUR", 0);
			int endHour     = Env.getInt("SUBMIT_STOP_END_HOUR", 24);
			int startMin   = Env.getInt("SUBMIT_STOP_START_MINUTE", 0);
			int endMin     = Env.getInt("SUBMIT_STOP_END_MINUTE", 0);

			// Only the time fields are set, so start and end keep today's date; the default end
			// hour 24 is rolled by the lenient calendar to next-day 00:00, which gives a whole-day
			// window.
			start.set(GregorianCalendar.HOUR_OF_DAY, startHour);
			start.set(GregorianCalendar.MINUTE, startMin);
			start.set(GregorianCalendar.SECOND, 0);

			end.set(GregorianCalendar.HOUR_OF_DAY, endHour);
			end.set(GregorianCalendar.MINUTE, endMin);
			end.set(GregorianCalendar.SECOND, 0);

			TraceLog.debug("START_HOUR: %d", startHour);
			TraceLog.debug("END_HOUR: %d", endHour);

			// 발송 중지 구간이 자정을 넘어가는 경우 종료 시각을 다음날로 옮김
			if(start.get(GregorianCalendar.HOUR_OF_DAY) > end.get(GregorianCalendar.HOUR_OF_DAY) 
					|| (start.get(GregorianCalendar.HOUR_OF_DAY) == end.get(GregorianCalendar.HOUR_OF_DAY)
					&& start.get(GregorianCalendar.MINUTE) > end.get(GregorianCalendar.MINUTE))){

				// The window crosses midnight, so end moves to tomorrow. Example: with 22:00 to
				// 06:00 and now at 03:00, 3 ≤ 6, so now also moves a day and falls inside the
				// window. At 23:00 now is not moved but is still inside. At 06:30, now moves to
				// tomorrow 06:30, which is past the end.
				end.add(GregorianCalendar.DAY_OF_MONTH, 1);
				if(now.get(GregorianCalendar.HOUR_OF_DAY) >= 0 &&
						end.get(GregorianCalendar.HOUR_OF_DAY) >= now.get(GregorianCalendar.HOUR_OF_DAY)){
					now.add(GregorianCalendar.DAY_OF_MONTH, 1);
				}
			}

			TraceLog.debug("SUBMIT : SATART_TIME : %s", start.getTime().toString());
			TraceLog.debug("SUBMIT : NOW____TIME : %s", now.getTime().toString());
			TraceLog.debug("SUBMIT : END____TIME : %s", end.getTime().toString());

			// Both ends are exclusive; while the window is open nothing is sent and the block
			// index is left as it is.
			if(now.getTime().after(start.getTime()) && now.getTime().before(end.getTime()) && submitStopFlag != 0){
				int updateCount = 0;
				TraceLog.info("This is not time to submit!!!");
				if(submitStopFlag == 2){
					updateCount = agentDao.updateInvalidSubmitTime(AgentCode.STATUS_COMPLETE, AgentCode.RESULT_CODE_INVALID_DATA);
					if(updateCount > 0){
						TraceLog.warn("Invaild submit time update inserted messages are failed. fail message count[%d]", updateCount);
					}
				}
				return;
			}

			tpsBlockSeq = DBAgent.getInstance().getTpsBlockSeq();

			// Block size: at most this many list rows are taken per run.
			int submitTps = DBAgent.getSubmitTps();
			long msgTimeout = Env.getLong("MESSAGE_TIMEOUT", 10000);
			int updateCount = 0;

			List<IoSession> agentSessions = sessionManager.getAllSession();
			int sessionCount = agentSessions.size();
			TraceLog.info("Agent session count [%d]", sessionCount);

			if(sessionCount > 0){
				List<MessageVo> submitList = DBAgent.getInstance().getSelectList();

				// The reSelect flag is set by the error handlers and after the reconnect alarm; a
				// run that sees it only resets the block index and reloads the list, sending
				// nothing.
				if(DBAgent.getInstance().getReSelect()){
					DBAgent.getInstance().setReSelect(false);
					DBAgent.getInstance().setTpsBlockSeq(0);
					DBAgent.getInstance().doSelect(agentDao);
					return;
				}

				int loopCnt = 0;
				int listSize = submitList.size();

				// After a DB reconnect, an alive request carrying code "2052" goes out on the
				// first session only. Its transaction is registered so the reply or timeout can be
				// tracked. The flag is cleared and a reload is requested for the next run.
				if(DBAgent.getIsReconnect()){
					List<IoSession> allSession = sessionManager.getAllSession();
					IoSession session = allSession.get(0);

					TraceLog.warn("DB 커넥션 재접속 - 운영 및 관리자에게 알람문자가 발송되었습니다.");

					TransactionManager txManager = (TransactionManager)session.getAttribute(SessionManager.ATTR_TX_MANAGER);
					long txId = txManager.newTransactionId();
					AgentMessage message = new AgentMessage();
					message.setJobCode(AgentMessage.JOB_ALIVE);
					message.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
					message.setVersion(AgentCode.PROTOCOL_VERSION);
					message.setClientType(String.format("%02d", AgentCode.CLIENT_TYPE_DB));
					message.setClientVersion(AgentCode.AGENT_VERSION_3);
					message.setTransactionId(txId);
					// body 설정
					AliveRequestBody body = new AliveRequestBody("2052");
					body.setResultCode("2052");
					message.setBodyData(body.toBodyData());
					session.write(message);

					Transaction tx = txManager.newTransaction(message, Env.getLong("MESSAGE_TIMEOUT", 10000L));
					tx.setAttribute("session", session);

					DBAgent.setIsReconnect(false);
					DBAgent.getInstance().setReSelect(true);
					return;
				}

				// Example: with submitTps 10 and tpsBlockSeq 2, indexes 20 to 29 are sent.
				for(int i=(tpsBlockSeq*submitTps); i< (tpsBlockSeq+1)*submitTps; i++){

					// When the list runs out (e.g. 25 rows and index 25), the index resets to 0
					// and the list is reloaded; this path returns before the end-of-run increment.
					if(listSize <= 0 || listSize < i+1){
						DBAgent.getInstance().setTpsBlockSeq(0);
						DBAgent.getInstance().doSelect(agentDao);
						return;
					}

					messageVo = submitList.get(i);
					// loopCnt starts at 0 each run, so with two sessions the rows go to sessions
					// 0, 1, 0, 1 and so on.
					int loopIdx = loopCnt++ % sessionCount;
					TraceLog.debug("loopIdx[%d], loopCnt[%d], sessionCount[%d]", loopIdx, loopCnt, sessionCount);

					IoSession session = agentSessions.get(loopIdx);
					if(session == null){
						TraceLog.error("Agent session is null!!!");
						break;
					}

                    // The holding map, keyed by remote address string, gives the epoch
                    // milliseconds before which the session must not send; every session address
                    // needs an entry, since the value is unboxed to long.
                    long sendHoldingTime = DBAgent.getInstance().getSendHoldingMap().get(session.getRemoteAddress().toString());
                    if(sendHoldingTime > new Date().getTime()){
                        TraceLog.warn("Holding Message Session[%s], Waiting[%s]", session.getRemoteAddress().toString(), Long.toString(sendHoldingTime - new Date().getTime()));
                        // The swap only covers the first two sessions: index 0 falls back to 1 and
                        // index 1 to 0. If the other session is also held, the run ends; any
                        // higher index ends the run as well.
                        if(loopIdx == 0){
                            session = agentSessions.get(loopIdx + 1);
                            sendHoldingTime = DBAgent.getInstance().getSendHoldingMap().get(session.getRemoteAddress().toString());
							if(sendHoldingTime > new Date().getTime()){
								TraceLog.warn("All Sessions are Holding....");
								return;
							}
                            TraceLog.info("Send Session chaged to %s", session.getRemoteAddress().toString());
                        } else if (loopIdx == 1){
                            session = agentSessions.get(loopIdx - 1);
                            sendHoldingTime = DBAgent.getInstance().getSendHoldingMap().get(session.getRemoteAddress().toString());
							if(sendHoldingTime > new Date().getTime()){
								TraceLog.warn("All Sessions are Holding....");
								return;
							}
                            TraceLog.info("Send Session chaged to %s", session.getRemoteAddress().toString());
                        } else {
                            TraceLog.error("Invalid Session info");
                            return;
                        }
                    }

					// 스레드로컬에 세션정보 저장함
					String sessionName = (String)session.getAttribute(SessionManager.ATTR_SESSION_NAME);
					Integer sessionIdx = (Integer)session.getAttribute(SessionManager.ATTR_SESSION_IDX);
					// Tags this thread's trace output with the session name followed by its index.
					TraceLog.newTraceSession(String.format("[%s%s]", sessionName, sessionIdx));

					String cmpMsgId = messageVo.getCmpMsgId();
					String submitTime = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");

					// A row that fails validation is completed with the invalid-data result and
					// skipped, but it still uses up one slot of this block.
					if(!messageVo.validSubmitItem()){
						agentDao.updateSubmitResult(cmpMsgId, AgentCode.STATUS_COMPLETE, AgentCode.RESULT_CODE_INVALID_DATA, submitTime);
						TraceLog.error("Update submit status to format error!!! [CmpMsgID:%s, SmsStatus:%s, ResultVal:%s]", cmpMsgId, AgentCode.STATUS_COMPLETE, AgentCode.RESULT_CODE_INVALID_DATA);
						continue;
					} else {
						Date reservedTime = DateUtil.stringToDate(messageVo.getReservedDttm(), "yyyyMMddHHmmss");
						Date tmpNow = DateUtil.stringToDate(submitTime, "yyyyMMddHHmmss");
						// Whole hours, truncated: reserved at 10:00:00 and now 12:59:59 gives 2.
						long diffHour = (tmpNow.getTime() - reservedTime.getTime())/(1000*60*60);
						TraceLog.debug("now[%d], reserve[%d], diff[%d]", tmpNow.getTime(), reservedTime.getTime(), diffHour);

						int ignoreHour = Env.getInt("IGNORE_DATA_HOUR", 0);
						// A value of 0 turns the age limit off; with 3, a row reserved 3 or more
						// hours ago is failed instead of sent.
						if(ignoreHour > 0 && diffHour >= ignoreHour){
							updateCount = agentDao.updateSubmitResult(cmpMsgId, AgentCode.STATUS_COMPLETE, AgentCode.RESULT_CODE_INVALID_DATA, submitTime);
							if(updateCount > 0){
								TraceLog.warn("Ignore time over update submit result to fail [cmpMsgID:%s, now:%s, reservedDttm:%s, ingnoreDataHour:%s]", cmpMsgId, submitTime, messageVo.getReservedDttm(), ignoreHour);
							}
							continue;
						} else {
							String smsStatus = AgentCode.STATUS_SEND_SUBMIT;
							// 메시지 전송전에 발송 상태로 갱신
							updateCount = agentDao.updateSubmitStatus(cmpMsgId, submitTime, smsStatus);

							if(updateCount == 1){
								TraceLog.info("Update submit status to submit [CmpMsgId:%s, Status:%s, Result:%d]", cmpMsgId, smsStatus, updateCount);
							} else {
								TraceLog.info("Update[sms_status:0->1] Fail[CmpMsgId:%s][count:%d]", cmpMsgId, updateCount);
								continue;
							}
						}
					}

					TransactionManager txManager = (TransactionManager)session.getAttribute(SessionManager.ATTR_TX_MANAGER);

					// The id comes from this session's own transaction manager. The transaction
					// times out after MESSAGE_TIMEOUT (10000 ms by default) and keeps the session
					// so the reply can be matched to it.
					AgentMessage message = createAgentMsg(messageVo, txManager.newTransactionId());
					Transaction tx = txManager.newTransaction(message, msgTimeout);
					tx.setAttribute("session", session);
					TraceLog.debug("Set Tid : %s", tx.getTransactionId().toString());

					// write message
					session.write(message);
					TraceLog.debug("Write Message to Session");

					TraceLog.info("Send submit request [CmpMsgId:%s, RcvMdn:%s, SavedFg:%s, UsedCd:%s, Carrier:%s]",
							cmpMsgId,
							messageVo.getRcvPhnId(),
							messageVo.getSavedFg(),
							messageVo.getUsedCd(),
							messageVo.getAssignCd());

					//	스레드로컬에서 세션정보 삭제함
					TraceLog.removeTraceSession();
				}

			} else {
				TraceLog.error("Alive agent session is null!!!");
			}

			// The index is read again from DBAgent and incremented so the next run takes the next
			// block. This also happens when there are no sessions or the loop stopped on a null
			// session.
			tpsBlockSeq = DBAgent.getInstance().getTpsBlockSeq();
			DBAgent.getInstance().setTpsBlockSeq(++tpsBlockSeq);

			return;
		}catch(IllegalStateException e){
			// Treated as a disabled transaction manager: the row being handled is put back to
			// DB-ready with an empty result so a later reload picks it up again.
			TraceLog.printStackTrace(e);
			if(messageVo != null){
				TraceLog.info("transaction manager is disable CMP_MSG_ID[%s]", messageVo.getCmpMsgId());
				int ret = agentDao.updateSubmitResult(messageVo.getCmpMsgId(), AgentCode.STATUS_DB_READY, "");
				if(ret == 1) TraceLog.info("CMP_MSG_ID[%s] sms_status updated -> 0)", messageVo.getCmpMsgId());
				else TraceLog.info("Update[sms_status:1->0] Fail[CmpMsgId:%s]", messageVo.getCmpMsgId());
			}
			DBAgent.getInstance().setReSelect(true);
			return;
		}catch(Exception e){
			TraceLog.printStackTrace(e);
			// On a DB access error, an alive alarm with "2051" goes out on the first session and
			// the reconnect flag is set, so the next run with sessions sends "2052". A failure to
			// send this alarm is only logged.
			if(e instanceof DataAccessException){
				try {
					List<IoSession> allSession = sessionManager.getAllSession();
					IoSession session = allSession.get(0);

					TraceLog.warn("DB 커넥션 종료 - 운영 및 관리자에게 알람문자가 발송되었습니다.");

					TransactionManager txManager = (TransactionManager)session.getAttribute(SessionManager.ATTR_TX_MANAGER);
					long txId = txManager.newTransactionId();
					AgentMessage message = new AgentMessage();
					message.setJobCode(AgentMessage.JOB_ALIVE);
					message.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
					message.setVersion(AgentCode.PROTOCOL_VERSION);
					message.setClientType(String.format("%02d", AgentCode.CLIENT_TYPE_DB));
					message.setClientVersion(AgentCode.AGENT_VERSION_3);
					message.setTransactionId(txId);
					// body 설정
					AliveRequestBody body = new AliveRequestBody("2051");
					body.setResultCode("2051");
					message.setBodyData(body.toBodyData());
					session.write(message);

					Transaction tx = txManager.newTransaction(message, Env.getLong("MESSAGE_TIMEOUT", 10000L));
					tx.setAttribute("session", session);

					DBAgent.setIsReconnect(true);
				} catch (Exception e2) {
					TraceLog.error("BizMG와 세션이 종료되어 알람 발송에 실패하였습니다.");
				}
			}
			// Every caught error ends the run with a reload requested for the next one.
			DBAgent.getInstance().setReSelect(true);
			return;
		}
	}

	/**
	 * @note		메시지를 만든다.
	 * @param 	submitVo	발송할 메시지 정보
	 * @param 	txId		트랜잭션 ID
	 * @return	생성된 메시지
	 */
	private AgentMessage createAgentMsg(MessageVo submitVo, long txId) throws IOException{
		// CHAR_SET falls back to the JVM's file.encoding and is used for every text-to-bytes step
		// below.
		String charSet = Env.getValue("CHAR_SET", System.getProperty("file.encoding"));

		// 발송 요청 메시지 생성
		AgentMessage message = new AgentMessage();
		message.setJobCode(AgentMessage.JOB_SUBMIT);
		message.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
		message.setVersion(AgentCode.PROTOCOL_VERSION);

		// e.g. a client type of 3 becomes "03".
		message.setClientType(String.format("%02d", clientType));
		message.setClientVersion(AgentCode.AGENT_VERSION_3);
		message.setTransactionId(txId);

		String cmpMsgId = submitVo.getCmpMsgId();
		String now = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");

		SubmitRequestBody submitReqBody = new SubmitRequestBody();
		submitReqBody.setCmpMsgId(cmpMsgId);
		submitReqBody.setReceiveMdn(submitVo.getRcvPhnId());
		submitReqBody.setSendPriority(Env.getValue("MESSAGE_PRIORITY", "1"));
		submitReqBody.setSmsGb(submitVo.getSmsGb());
		submitReqBody.setUsedCode(submitVo.getUsedCd());
		submitReqBody.setReservedFlag(submitVo.getReservedFg());
		String reservedTime = submitVo.getReservedDttm();
		// An empty or blank reserved time is replaced by the current time.
		if(reservedTime == null || reservedTime.trim().length() == 0){
			reservedTime = now;
		}
		submitReqBody.setReservedTime(reservedTime);
		submitReqBody.setCmpSendTime(now);
		submitReqBody.setSavedFlag(submitVo.getSavedFg());
		submitReqBody.setSendMdn(submitVo.getSndPhnId());
		submitReqBody.setNationalCode(submitVo.getNatCd());
		submitReqBody.setCarrierCode(submitVo.getAssignCd());

		// Only the two web client types carry the user id as the reserved id.
		if(clientType == AgentCode.CLIENT_TYPE_WEB || clientType == AgentCode.CLIENT_TYPE_MASS_WEB){
			submitReqBody.setReservedId(submitVo.getUsrId());
		}

		submitReqBody.setMessage(StringUtil.base64Encode(submitVo.getSndMsg().getBytes(charSet)));
		submitReqBody.setCallbackUrl(submitVo.getCallbackUrl());

		int contentCount = submitVo.getContentCnt();

		// One mime type is taken from the ';'-separated list for each content. text/plain attaches
		// the message text as bytes, and any other type reads the next file from the path list.
		// The path list exists only for the two MMS used codes, and every content replaces the
		// message field with the Base64 of the title.
		if (contentCount > 0){
			// mime type은 순서대로 ;로 구분
			StringTokenizer mimeToken =
				new StringTokenizer(submitVo.getContentMimeType(), ";");

			// usedCode가 20, 21(MMS)인 경우 content path는 ;로 구분
			StringTokenizer pathToken = null;
			if(submitVo.getUsedCd().equals(AgentCode.USED_CODE_MMS) || submitVo.getUsedCd().equals(AgentCode.USED_CODE_MMS_WITH_URL)){
				pathToken = new StringTokenizer(submitVo.getContentPath(), ";");
			}

			byte[] binaryData = null;
			for (int i=0; i<contentCount; i++){
				// Example: contentCnt 2 with mime "text/plain;image/jpeg" and path "a.jpg" first
				// attaches the text bytes, then the bytes of the file at a.jpg; path tokens are
				// used only by non-text contents.
				String mimeType = mimeToken.nextToken().trim();
				if(mimeType.equals("text/plain")){
					submitReqBody.setMessage(StringUtil.base64Encode(submitVo.getMsgTitle().getBytes(charSet)));
					binaryData = submitVo.getSndMsg().getBytes(charSet);	//	LMS일경우

					TraceLog.info("LMS data info %d [CmpMsgId:%s, MimeType:%s, Size:%d]", i+1, cmpMsgId, mimeType, binaryData.length);
					TraceLog.debug("MSG:[%s]", new String(submitVo.getSndMsg().getBytes(charSet), charSet));

				} else {
					submitReqBody.setMessage(StringUtil.base64Encode(submitVo.getMsgTitle().getBytes(charSet)));
					String filePath = pathToken.nextToken().trim();
					binaryData = FileUtil.readFile(filePath);	// MMS일경우

					TraceLog.info("MMS data info %d [CmpMsgId:%s, MimeType:%s, FilePath:%s, Size:%d]", i+1, cmpMsgId, mimeType, filePath, binaryData.length);
				}
				submitReqBody.addBinaryData(mimeType, binaryData);
			}
		}

		message.setBodyData(submitReqBody.toBodyData());
		return message;
	}
}
