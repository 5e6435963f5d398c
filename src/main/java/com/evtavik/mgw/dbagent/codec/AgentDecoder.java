package com.evtavik.mgw.dbagent.codec;

import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.uangel.platform.log.TraceLog;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * The Class AgentDecoder.
 */
public class AgentDecoder extends CumulativeProtocolDecoder {

	private Charset charset;
	
	/**
	 * Instantiates a new agent decoder.
	 */
	public AgentDecoder() {
		this.charset = Charset.defaultCharset();
	}
	
	@Override
	protected boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
		
		// A CharsetDecoder keeps state and is not thread-safe, and the factory hands this one
		// AgentDecoder to every session, so each call decodes with its own.
		CharsetDecoder decoder = charset.newDecoder();
		
		// Saved so an incomplete frame can be rewound and the header parsed again once more bytes
		// arrive.
		int startPos = in.position();
		
		// 42-byte fixed header: job code, invoke type, version, client type, client version, tx id, body size
		if(in.remaining() >= AgentMessage.HEADER_SIZE) {

			// Field widths are 2+2+8+2+8+10+10 = 42 bytes and must match the encoder's order and
			// widths.
			String jobCode = in.getString(2, decoder);
			String invokeType = in.getString(2, decoder);
			String version = in.getString(8, decoder);
			String clientType = in.getString(2, decoder);
			String clientVersion = in.getString(8, decoder);
			String transactionId = in.getString(10, decoder);
			// A body size that is not a number throws NumberFormatException out of the decoder.
			int bodySize = Integer.parseInt(in.getString(10, decoder).trim());
			
			TraceLog.debug("Body Size [%d]", bodySize);
			
			if (bodySize < 0) {
				throw new ProtocolDecoderException("Invalid body size [" + bodySize + "]");
			}
			
			// With the body still incomplete, this falls through to the rewind and waits for more
			// data.
			if (in.remaining() >= bodySize) {
				AgentMessage message = new AgentMessage();
				message.setJobCode(jobCode);
				message.setInvokeType(invokeType);
				message.setVersion(version);
				message.setClientType(clientType);
				message.setClientVersion(clientVersion);
				message.setTransactionId(Long.parseLong(transactionId));
				message.setBodySize(bodySize);
				byte[] bodyData = new byte[bodySize];
				in.get(bodyData);
				message.setBodyData(bodyData);
				out.write(message);
				return true;
			}
			
		}

		// Returning false with the position restored makes the cumulative decoder keep these bytes
		// and call again later.
		in.position(startPos);
		
		return false;
	}

}
