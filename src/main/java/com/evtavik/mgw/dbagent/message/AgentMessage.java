/*
 * Holds one agent protocol message: a fixed-width text header followed by an opaque body. The body
 * is produced and read by the *Body classes' toBodyData and parseBodyData. createResponse derives
 * a reply that echoes the request's header fields. toString renders the wire text, with the header
 * fields written in a fixed order and width. The transaction id is exposed through the
 * TransactionalMessage interface.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;
import com.uangel.platform.transaction.TransactionalMessage;

public class AgentMessage implements TransactionalMessage{

	/**
	 * HEADER_SIZE
	 */
	public static final int HEADER_SIZE = 42;
	
	/**
	 * 요청 메시지 타입
	 */
	public static final String INVOKE_TYPE_REQ = "00";
	
	/**
	 * 응답 메시지 타입
	 */
	public static final String INVOKE_TYPE_RESP = "01";
	
	/**
	 * 서버 정보 요청 메시지 코드
	 */
	public static final String JOB_SERVER_LIST = "S1";
	
	/**
	 * 인증 요청 메시지 코드
	 */
	public static final String JOB_AUTH = "A2";
	
	/**
	 * 제출 요청 메시지 코드
	 */
	public static final String JOB_SUBMIT = "D2";
	
	/**
	 * 연결 확인 메시지 코드
	 */
	public static final String JOB_ALIVE = "P2";
	
	/**
	 * 상태 보고 메시지 코드
	 */
	public static final String JOB_REPORT = "O3";
	
	/**
	 * 작업 제어 메시지 코드
	 */
	public static final String JOB_CONTROL = "C2";
	
	/**
	 * Header field widths as rendered by toString: jobCode 2, invokeType 2, version 8, clientType
	 * 2, clientVersion 8, transactionId 10, bodySize 10.
	 */
	private String jobCode;
	private String invokeType;
	private String version;
	private String clientType;
	private String clientVersion;
	private long transactionId;
	/**
	 * Tracks the body length but can be set on its own; toString trusts this value rather than
	 * bodyData.length.
	 */
	private int bodySize;
	private byte[] bodyData;
	
	/**
	 * 업무코드
	 * @return
	 */
	public String getJobCode() {
		return jobCode;
	}

	public void setJobCode(String jobCode) {
		this.jobCode = jobCode;
	}

	/**
	 * 메시지타입
	 * @return
	 */
	public String getInvokeType() {
		return invokeType;
	}

	public void setInvokeType(String invokeType) {
		this.invokeType = invokeType;
	}
	
	/**
	 * 버전
	 * @return
	 */
	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * 클라이언트 타입
	 * @return
	 */
	public String getClientType() {
		return clientType;
	}

	public void setClientType(String clientType) {
		this.clientType = clientType;
	}

	/**
	 * 클라이언트 버전 
	 * @return
	 */
	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	
	/**
	 * 트랜잭션아이디
	 * @return
	 */
	@Override
	public Long getTransactionId() {
		// The primitive field is autoboxed to satisfy the interface's Long return type, so this
		// never returns null.
		return transactionId;
	}

	public void setTransactionId(long transactionId) {
		this.transactionId = transactionId;
	}
	
	public byte[] getBodyData() {
		return bodyData;
	}

	public void setBodyData(byte[] bodyData) {
		this.bodyData = bodyData;
		// Keeps bodySize in step with the array; passing null throws a NullPointerException here,
		// after bodyData has already been assigned.
		this.bodySize = bodyData.length;
	}

	/**
	 * BodySize
	 * @return
	 */
	public int getBodySize() {
		return bodySize;
	}

	public void setBodySize(int bodySize) {
		this.bodySize = bodySize;
	}

	/**
	 * Copies every header field except invokeType, which is forced to INVOKE_TYPE_RESP. No body is
	 * set, so bodySize stays 0 until the caller calls setBodyData.
	 */
	public AgentMessage createResponse(){
		AgentMessage resp = new AgentMessage();
		resp.setJobCode(this.jobCode);
		resp.setInvokeType(INVOKE_TYPE_RESP);
		resp.setVersion(this.version);
		resp.setClientType(this.clientType);
		resp.setClientVersion(this.clientVersion);
		resp.setTransactionId(this.transactionId);
		return resp;
	}
	
	@Override
	public String toString(){
		// Header width is 2+2+8+2+8+10+10 = 42, matching HEADER_SIZE. The body size is
		// zero-padded, so 36 renders as "0000000036".
		StringBuilder strBuf = new StringBuilder(128)
		.append(MessageUtil.strPad(this.jobCode, 2))
		.append(MessageUtil.strPad(this.invokeType, 2))
		.append(MessageUtil.strPad(this.version, 8))
		.append(MessageUtil.strPad(this.clientType, 2))
		.append(MessageUtil.strPad(this.clientVersion, 8))
		.append(MessageUtil.numPad(this.transactionId, 10))
		.append(String.format("%010d", this.bodySize));
		
		// With bodySize 0 the output is the 42-character header alone. The body bytes are decoded
		// with the platform default charset.
		if(this.bodySize > 0){
			strBuf.append(new String(this.bodyData));
		}
		
		return strBuf.toString();
	}
}
