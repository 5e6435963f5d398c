/*
 * Supplies the MINA codec filter with one AgentDecoder and one AgentEncoder, both built once in
 * the constructor and returned for every session, so all connections share the same two instances.
 */
package com.evtavik.mgw.dbagent.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * The Class AgentCodecFactory.
 */
public class AgentCodecFactory implements ProtocolCodecFactory {

	private ProtocolDecoder decoder;
	private ProtocolEncoder encoder;

	/**
	 * Instantiates a new agent codec factory.
	 */
	public AgentCodecFactory() {
		decoder = new AgentDecoder();
		encoder = new AgentEncoder();
	}
	
	@Override
	public ProtocolDecoder getDecoder(IoSession iosession) throws Exception {
		// Sharing one decoder works because doDecode builds a fresh CharsetDecoder on each call
		// and keeps no per-session state.
		return decoder;
	}

	@Override
	public ProtocolEncoder getEncoder(IoSession iosession) throws Exception {
		return encoder;
	}

}
