/*
 * Encodes and decodes the status report request body as seven fixed-width text fields. The fields
 * are a message id, sender and receiver numbers, send and receive times, a result code and a
 * carrier id. parseBodyData walks the fields with a running offset in the same order and widths
 * that toBodyData writes them. No constructor takes arguments, so instances are filled through the
 * setters or through parseBodyData.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class ReportRequestBody {
	private String cmpMsgId;
	private String sendMdn;
	private String receiveMdn;
	private String msgSendTime;
	private String msgReceiveTime;
	private String resultCode;
	private String telcoId;
	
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
	public String getMsgSendTime() {
		return msgSendTime;
	}
	public void setMsgSendTime(String msgSendTime) {
		this.msgSendTime = msgSendTime;
	}
	public String getMsgReceiveTime() {
		return msgReceiveTime;
	}
	public void setMsgReceiveTime(String msgReceiveTime) {
		this.msgReceiveTime = msgReceiveTime;
	}
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getTelcoId() {
		return telcoId;
	}
	public void setTelcoId(String telcoId) {
		this.telcoId = telcoId;
	}
	
	public static ReportRequestBody parseBodyData(byte[] bodyData) {
		ReportRequestBody body = new ReportRequestBody();
		int dataIdx = 0;
		// Offsets: cmpMsgId 0-19, sendMdn 20-43, receiveMdn 44-67, msgSendTime 68-81,
		// msgReceiveTime 82-95, resultCode 96-99, telcoId 100-103. A valid body is therefore 104
		// bytes, and a shorter array throws IndexOutOfBoundsException.
		body.setCmpMsgId(new String(bodyData, dataIdx, 20).trim());
		dataIdx += 20;
		body.setSendMdn(new String(bodyData, dataIdx, 24).trim());
		dataIdx += 24;
		body.setReceiveMdn(new String(bodyData, dataIdx, 24).trim());
		dataIdx += 24;
		// The time fields are 14 bytes wide, which fits a yyyyMMddHHmmss value; the code only
		// trims them and does not check their format.
		body.setMsgSendTime(new String(bodyData, dataIdx, 14).trim());
		dataIdx += 14;
		body.setMsgReceiveTime(new String(bodyData, dataIdx, 14).trim());
		dataIdx += 14;
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		body.setTelcoId(new String(bodyData, dataIdx, 4).trim());
		return body;
	}
	
	/**
	 * Writes 20+24+24+14+14+4+4 = 104 characters, within the builder's initial capacity of 128. If
	 * a width changes here, parseBodyData's offsets must change with it.
	 */
	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(128)
			.append(MessageUtil.strPad(this.cmpMsgId, 20))
			.append(MessageUtil.strPad(this.sendMdn, 24))
			.append(MessageUtil.strPad(this.receiveMdn, 24))
			.append(MessageUtil.strPad(this.msgSendTime, 14))
			.append(MessageUtil.strPad(this.msgReceiveTime, 14))
			.append(MessageUtil.strPad(this.resultCode, 4))
			.append(MessageUtil.strPad(this.telcoId, 4));
		return strBuf.toString().getBytes();
	}
}
