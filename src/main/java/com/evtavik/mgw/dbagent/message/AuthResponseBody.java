/*
 * Encodes and decodes the authentication response body as a 4-byte result code followed by a
 * 32-byte result message. parseBodyData reads the fields in the same order that toBodyData writes
 * them.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class AuthResponseBody {
	private String resultCode;
	private String resultMsg;
	
	public AuthResponseBody(){}
	
	public AuthResponseBody(String resultCode, String resultMsg){
		this.resultCode = resultCode;
		this.resultMsg = resultMsg;
	}
	
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	
	public static AuthResponseBody parseBodyData(byte[] bodyData) {
		AuthResponseBody body = new AuthResponseBody();
		int dataIdx = 0;
		// Result code at bytes 0-3, message at 4-35. Both are trimmed, and an array under 36 bytes
		// throws IndexOutOfBoundsException.
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		body.setResultMsg(new String(bodyData, dataIdx, 32).trim());
		return body;
	}
	
	/**
	 * The fields are written at widths 4 and 32, so a full body is 36 characters.
	 */
	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(36)
			.append(MessageUtil.strPad(this.resultCode, 4))
			.append(MessageUtil.strPad(this.resultMsg, 32));
		return strBuf.toString().getBytes();
	}
}
