/*
 * Writes an AgentMessage as a fixed header followed by the body, using the same field order and
 * widths the decoder reads: job code 2, invoke type 2, version 8, client type 2, client version 8,
 * transaction id 10 and body size 10, which totals 42 bytes.
 */
package com.evtavik.mgw.dbagent.codec;

import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.util.MessageUtil;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * The Class AgentEncoder.
 */
public class AgentEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object obj, ProtocolEncoderOutput out) throws Exception {
		AgentMessage message = (AgentMessage)obj;
		// The buffer is sized exactly to header plus body, so each padded field must come out at
		// its fixed byte width.
		IoBuffer buf = IoBuffer.allocate(message.getBodySize() + AgentMessage.HEADER_SIZE);
		buf.put(MessageUtil.strPad(message.getJobCode(), 2).getBytes());
		buf.put(MessageUtil.strPad(message.getInvokeType(), 2).getBytes());
		buf.put(MessageUtil.strPad(message.getVersion(), 8).getBytes());
		buf.put(MessageUtil.strPad(message.getClientType(), 2).getBytes());
		buf.put(MessageUtil.strPad(message.getClientVersion(), 8).getBytes());
		buf.put(MessageUtil.numPad(message.getTransactionId().longValue(), 10).getBytes());
		// The body size is written as ten zero-padded digits, so 57 becomes 0000000057, which the
		// decoder trims and parses back.
		buf.put(String.format("%010d", message.getBodySize()).getBytes());
		// With a size of zero no body bytes are written.
		if(message.getBodySize() > 0) buf.put(message.getBodyData());
		// Flip sets the limit to the bytes written and rewinds to the start, so the filter sends
		// only the header and body.
		buf.flip();
		out.write(buf);
	}

}
