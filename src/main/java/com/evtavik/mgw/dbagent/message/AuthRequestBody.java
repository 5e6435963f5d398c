/*
 * Encodes and decodes the authentication request body as three fixed-width text fields: user id,
 * agent id and password. parseBodyData reads the fields at the same offsets that toBodyData writes
 * them.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class AuthRequestBody {
	private String userId;
	private String agentId;
	private String password;
	
	public AuthRequestBody(){}
	
	public AuthRequestBody(String userId, String agentId, String password){
		this.userId = userId;
		this.agentId = agentId;
		this.password = password;
	}
	
	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}
	public String getAgentId() {
		return agentId;
	}
	public void setAgentId(String agentId) {
		this.agentId = agentId;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	
	public static AuthRequestBody parseBodyData(byte[] bodyData) {
		AuthRequestBody msg = new AuthRequestBody();
		int dataIdx = 0;
		// Layout: userId at bytes 0-15, agentId at 16-31, password at 32-63, for 64 bytes in
		// total. Each value is trimmed, and a shorter array throws IndexOutOfBoundsException.
		msg.setUserId(new String(bodyData, dataIdx, 16).trim());
		dataIdx += 16;
		msg.setAgentId(new String(bodyData, dataIdx, 16).trim());
		dataIdx += 16;
		msg.setPassword(new String(bodyData, dataIdx, 32).trim());
		return msg;
	}
	
	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(64)
			.append(MessageUtil.strPad(this.userId, 16))
			.append(MessageUtil.strPad(this.agentId, 16))
			.append(MessageUtil.strPad(this.password, 32));
		// The bytes use the platform default charset, so the field widths are counted in bytes of
		// that encoding when decoded.
		return strBuf.toString().getBytes();
	}
}
