/*
 * Sends an AgentMessage over a MINA session and blocks until one of three things happens: a reply
 * with the same transaction id arrives, the time runs out, or the session closes. The two shorter
 * overloads call the full one with a configured or given timeout and no retries. Read operation is
 * switched on for the call, so session.read() works, and switched off again in finally.
 */
package com.evtavik.mgw.dbagent.util;

import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.uangel.platform.common.Env;
import com.uangel.platform.log.TraceLog;

import org.apache.mina.core.future.ReadFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.session.IoSession;

public class SessionUtil {

	/**
	 * Ten seconds in milliseconds, passed as the fallback value for MESSAGE_TIMEOUT.
	 */
	private static final long DEFAULT_MSG_TIMEOUT = 10 * 1000L;


	public static AgentMessage writeAndWaitResponse(IoSession session, AgentMessage request) {
		return writeAndWaitResponse(session, request, Env.getLong("MESSAGE_TIMEOUT", DEFAULT_MSG_TIMEOUT), 0);
	}

	public static AgentMessage writeAndWaitResponse(IoSession session, AgentMessage request, long timeout) {
		return writeAndWaitResponse(session, request, timeout, 0);
	}

	public static AgentMessage writeAndWaitResponse(IoSession session, AgentMessage request, long timeout, int retryCount) {
		AgentMessage response = null;

		session.getConfig().setUseReadOperation(true);

		try {

			// Runs retryCount + 1 attempts, so retryCount 0 sends once.
			for (int i = 0; i <= retryCount; i++) {

				long sendTime = System.currentTimeMillis();

				WriteFuture writeFuture = session.write(request);
				writeFuture.awaitUninterruptibly(timeout);

				if (writeFuture.isWritten()) {

					long readTimeout = timeout;
					int readCount = 1;

					while (readTimeout > 0) {

						long elapsedTime = System.currentTimeMillis() - sendTime;
						// Remaining time is measured from the send, so the write and all reads of
						// one attempt share one timeout: with 10000 ms and a write taking 200 ms,
						// the first read waits at most 9800 ms.
						readTimeout = timeout - elapsedTime;

						TraceLog.debug("Wait Reponse [ReadCount:%d, ElapsedTime:%d, ReadTimeout:%d, RetryCount:%d]",
								readCount++, elapsedTime, readTimeout, retryCount);

						ReadFuture readFuture = session.read();
						readFuture.awaitUninterruptibly(readTimeout);

						if (readFuture.isRead()) {

							response = (AgentMessage) readFuture.getMessage();

							if (response.getTransactionId().equals(request.getTransactionId()) ) {
								TraceLog.debug("Success to read Message!!!");
								return response;

							} else {
								// A reply for another transaction is dropped, and the loop reads
								// again with the time left.
								TraceLog.debug("Different Transaction Id [TxId:%s, ExpectedTxId:%s]",
										response.getTransactionId(), request.getTransactionId());
							}
						} else {
							TraceLog.error("Read message timeout!!! [%d ms]", readTimeout);
						}

						// A closed session ends the call at once with null, with no further
						// attempts.
						if (!session.isConnected()) {
							TraceLog.error("Read session is closed!!! [%s]", session.getRemoteAddress());
							return null;
						}

						response = null;
					}
				} else {
					TraceLog.error("Send message timeout!!! [%d ms]", timeout);
				}
			}

		} finally {
			session.getConfig().setUseReadOperation(false);
		}

		// Reached only after every attempt failed, and response is null by then.
		return response;
	}

}
