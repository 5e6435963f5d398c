/*
 * Converts a submit reply body between an object holding a result code, result message, message id
 * and two MDNs, and a 104-byte fixed-width text layout with widths 4, 32, 20, 24 and 24.
 * parseBodyData trims each field it reads, and toBodyData writes the fields back in the same order
 * and widths.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class SubmitResponseBody {
	
	private String resultCode;
	private String resultMsg;
	private String cmpMsgId;
	private String sendMdn;
	private String receiveMdn;
	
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
	public String getSendMdn() {
		return sendMdn;
	}
	public void setSendMdn(String sendMdn) {
		this.sendMdn = sendMdn;
	}
	public String getReceiveMdn() {
		return receiveMdn;
	}
	public void setReceiveMdn(String receiveMdn) {
		this.receiveMdn = receiveMdn;
	}
	
	/**
	 * Needs at least 104 bytes; a shorter array makes the String constructor throw
	 * IndexOutOfBoundsException at the first field that runs past the end.
	 */
	public static SubmitResponseBody parseBodyData(byte[] bodyData) {
		SubmitResponseBody body = new SubmitResponseBody();
		
		int dataIdx = 0;
		
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		
		body.setResultMsg(new String(bodyData, dataIdx, 32).trim());
		dataIdx += 32;
		
		body.setCmpMsgId(new String(bodyData, dataIdx, 20).trim());
		dataIdx += 20;
		
		body.setSendMdn(new String(bodyData, dataIdx, 24).trim());
		dataIdx += 24;
		
		body.setReceiveMdn(new String(bodyData, dataIdx, 24).trim());
		
		return body;		
	}
	
	public byte[] toBodyData() {
		// The initial capacity of 36 is below the 104 characters written, so StringBuilder grows
		// as needed.
		StringBuilder strBuf = new StringBuilder(36)
				.append(MessageUtil.strPad(resultCode, 4))
				.append(MessageUtil.strPad(resultMsg, 32))
				.append(MessageUtil.strPad(cmpMsgId, 20))
				.append(MessageUtil.strPad(sendMdn, 24))
				.append(MessageUtil.strPad(receiveMdn, 24));
		
		return strBuf.toString().getBytes();
	}


}
