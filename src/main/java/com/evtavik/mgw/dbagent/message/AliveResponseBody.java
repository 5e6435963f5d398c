/*
 * Encodes and decodes the alive response body as a fixed-width result code (4 bytes) followed by a
 * message (32 bytes). parseBodyData reads the fields in the same order that toBodyData writes
 * them.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class AliveResponseBody {
	private String resultCode;
	private String resultMsg;
	
	public AliveResponseBody(){}
	
	public AliveResponseBody(String resultCode, String resultMsg){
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
	
	public static AliveResponseBody parseBodyData(byte[] bodyData) {
		AliveResponseBody body = new AliveResponseBody();
		int dataIdx = 0;
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		// The message starts at offset 4, so a valid body is at least 36 bytes. Trimming drops the
		// padding, so values with leading or trailing spaces do not survive a round trip.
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
