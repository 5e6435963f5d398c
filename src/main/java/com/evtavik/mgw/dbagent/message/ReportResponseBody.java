/*
 * Encodes and decodes the status report response body: a result code, a result message and the
 * message id being answered. The wire order puts the result first and the id last, which differs
 * from the constructor's argument order. parseBodyData and toBodyData share that wire order.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class ReportResponseBody {
	private String cmpMsgId;
	private String resultCode;
	private String resultMsg;
	
	public ReportResponseBody(){}
	
	public ReportResponseBody(String cmpMsgId, String resultCode, String resultMsg){
		this.cmpMsgId = cmpMsgId;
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
	public String getCmpMsgId() {
		return cmpMsgId;
	}
	public void setCmpMsgId(String cmpMsgId) {
		this.cmpMsgId = cmpMsgId;
	}
	
	public static ReportResponseBody parseBodyData(byte[] bodyData) {
		ReportResponseBody body = new ReportResponseBody();
		int dataIdx = 0;
		// Offsets: resultCode 0-3, resultMsg 4-35, cmpMsgId 36-55, so a valid body is 56 bytes. A
		// shorter array throws IndexOutOfBoundsException.
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		body.setResultMsg(new String(bodyData, dataIdx, 32).trim());
		dataIdx += 32;
		body.setCmpMsgId(new String(bodyData, dataIdx, 20).trim());
		return body;
	}
	
	/**
	 * Writes 4+32+20 = 56 characters; the builder capacity of 36 is only an initial size and grows
	 * as needed.
	 */
	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(36)
			.append(MessageUtil.strPad(this.resultCode, 4))
			.append(MessageUtil.strPad(this.resultMsg, 32))
			.append(MessageUtil.strPad(this.cmpMsgId, 20));
		return strBuf.toString().getBytes();
	}
}
