/*
 * Tests the decoder from AgentCodecFactory on a DummySession that is given stream transport
 * metadata. Decoded messages are collected by a ProtocolDecoderOutput that appends to a list. The
 * first test encodes a C2 control message through toString and feeds it in two reads, split at
 * byte 45. It expects nothing after the first read and exactly one whole message after the second.
 * The second test feeds a header whose body size field is negative, as the test name says, and
 * expects a ProtocolDecoderException with nothing written.
 */
package com.evtavik.mgw.dbagent.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.ControlRequestBody;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.filterchain.IoFilter.NextFilter;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.junit.Test;

public class AgentDecoderTest {
	private List<Object> decoded = new ArrayList<Object>();
	/**
	 * flush does nothing because the tests read the decoded list directly.
	 */
	private ProtocolDecoderOutput out = new ProtocolDecoderOutput() {
		public void write(Object message) {
			decoded.add(message);
		}

		public void flush(NextFilter nextFilter, IoSession session) {
		}
	};

	/** A stream session, so that the decoder keeps a part of a frame for the next read. */
	private DummySession streamSession() {
		DummySession session = new DummySession();
		// The two booleans mark the transport as connection-oriented and fragmenting. MINA's
		// cumulative decoding checks the fragmentation flag before it keeps an incomplete frame on
		// the session for the next read.
		session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true, SocketAddress.class,
				IoSessionConfig.class, Object.class));
		return session;
	}

	@Test
	public void aFrameSplitAcrossTwoReadsIsDecodedOnce() throws Exception {
		AgentMessage message = new AgentMessage();
		message.setJobCode("C2");
		message.setInvokeType("00");
		message.setVersion("02.10.00");
		message.setClientType("00");
		message.setClientVersion("05.20.80");
		message.setTransactionId(1234567890L);
		message.setBodyData(new ControlRequestBody("0001", "5").toBodyData());
		// The test relies on toString producing exactly the bytes that go on the wire.
		byte[] frame = message.toString().getBytes();

		ProtocolDecoder decoder = new AgentCodecFactory().getDecoder(null);
		DummySession session = streamSession();
		// These 45 bytes are only the start of the frame, so no message may come out yet. The
		// decoder has to hold them with the session.
		decoder.decode(session, IoBuffer.wrap(frame, 0, 45), out);
		assertTrue(decoded.isEmpty());
		// This read passes the rest, from offset 45 to the end of the frame, on the same session.
		// Together with the held bytes it must yield exactly one message.
		decoder.decode(session, IoBuffer.wrap(frame, 45, frame.length - 45), out);

		assertEquals(1, decoded.size());
		AgentMessage read = (AgentMessage) decoded.get(0);
		assertEquals("C2", read.getJobCode());
		// The expected value is boxed so that assertEquals compares two Long objects.
		assertEquals(Long.valueOf(1234567890L), read.getTransactionId());
		assertEquals("5", ControlRequestBody.parseBodyData(read.getBodyData()).getControlValue());
	}

	@Test
	public void aNegativeBodySizeIsRefused() throws Exception {
		byte[] frame = "P20002.10.000005.20.800000000001-000000001".getBytes();
		try {
			// A fresh decoder and session are used, so no bytes held from another read can affect
			// the result.
			new AgentCodecFactory().getDecoder(null).decode(streamSession(), IoBuffer.wrap(frame), out);
			fail("decoded a negative body size");
		} catch (ProtocolDecoderException e) {
			// Refusing the frame must also leave nothing written to the output.
			assertTrue(decoded.isEmpty());
		}
	}
}
