package com.evtavik.mgw.dbagent.util;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilterAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.write.WriteRequest;
import org.apache.mina.filter.logging.LogLevel;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs every message received and sent, at its level, and passes it on. Placed before the codec,
 * it sees the raw IoBuffers, whose bytes are logged as text through a duplicate, so the buffer's
 * own position never moves.
 */
public class MessageLogginFilter extends IoFilterAdapter {

	private LogLevel messageSentLevel = LogLevel.INFO;
	private LogLevel messageReceivedLevel = LogLevel.INFO;
	private Logger logger = LoggerFactory.getLogger(MessageLogginFilter.class);

	public void setMessageSentLevel(LogLevel messageSentLevel) {
		this.messageSentLevel = messageSentLevel;
	}

	public void setMessageReceivedLevel(LogLevel messageReceivedLevel) {
		this.messageReceivedLevel = messageReceivedLevel;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	@Override
	public void messageReceived(NextFilter nextFilter, IoSession session, Object message) throws Exception {
		log(messageReceivedLevel, "RECEIVED", session, message);
		nextFilter.messageReceived(session, message);
	}

	@Override
	public void messageSent(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception {
		log(messageSentLevel, "SENT", session, writeRequest.getMessage());
		nextFilter.messageSent(session, writeRequest);
	}

	private void log(LogLevel level, String event, IoSession session, Object message) {
		String text = String.valueOf(message);
		if (message instanceof IoBuffer) {
			// A sent buffer has been read to its limit, so the frame is read from its start.
			IoBuffer buf = ((IoBuffer) message).duplicate();
			buf.position(0);
			byte[] data = new byte[buf.remaining()];
			buf.get(data);
			text = new String(data);
		}
		String format = "{} [{}] [{}]";
		switch (level) {
		case TRACE:
			logger.trace(format, event, session.getRemoteAddress(), text);
			break;
		case DEBUG:
			logger.debug(format, event, session.getRemoteAddress(), text);
			break;
		case INFO:
			logger.info(format, event, session.getRemoteAddress(), text);
			break;
		case WARN:
			logger.warn(format, event, session.getRemoteAddress(), text);
			break;
		case ERROR:
			logger.error(format, event, session.getRemoteAddress(), text);
			break;
		default:
			break;
		}
	}
}
