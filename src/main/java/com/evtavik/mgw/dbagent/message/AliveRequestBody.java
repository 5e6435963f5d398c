/*
 * Encodes and decodes the 4-byte result code body of an alive request.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class AliveRequestBody {
	private String resultCode;
	
	public AliveRequestBody(String resultCode){
		this.resultCode = resultCode;
	}
	
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	
	public static AliveRequestBody parseBodyData(byte[] bodyData) {
		AliveRequestBody body = new AliveRequestBody(null);
		int dataIdx = 0;
		// Reads bytes 0 to 3 and trims surrounding whitespace. An array shorter than 4 bytes
		// throws IndexOutOfBoundsException.
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		return body;
	}
	
	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(36)
			.append(MessageUtil.strPad(this.resultCode, 4));
		// Encodes with the platform default charset, the same one that parseBodyData decodes with.
		return strBuf.toString().getBytes();
	}
}
