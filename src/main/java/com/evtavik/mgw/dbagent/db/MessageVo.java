/*
 * Carries one queue or result-table row as plain fields with getters and setters, and
 * validSubmitItem decides from those fields alone whether the row may be submitted. Setters store
 * exactly what they are given and apply no checks, so a row built from the database is judged only
 * when validSubmitItem is called. String fields stay null until they are set, and validSubmitItem
 * treats null the same as a missing value.
 */
package com.evtavik.mgw.dbagent.db;

import com.evtavik.mgw.dbagent.AgentCode;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * One row of the submit queue table, or of a result table it is moved to.
 */
public class MessageVo {

	/**
	 * The nine used codes a row may carry to pass validSubmitItem. Any other value fails the
	 * check, including null and a code that differs only in case or padding, because List.contains
	 * compares with String.equals.
	 */
	private static final List<String> USED_CODES = Arrays.asList(
			AgentCode.USED_CODE_SMS, AgentCode.USED_CODE_SMS_WITH_URL, AgentCode.USED_CODE_INTERNATIONAL_SMS,
			AgentCode.USED_CODE_LMS, AgentCode.USED_CODE_LMS_WITH_URL, AgentCode.USED_CODE_MMS,
			AgentCode.USED_CODE_MMS_WITH_URL, AgentCode.USED_CODE_MMS_WITH_BGM, AgentCode.USED_CODE_MMS_WITH_BGM_URL);

	/**
	 * Must be non-empty for validSubmitItem; both null and "" fail StringUtils.isNotEmpty.
	 */
	private String cmpMsgId;
	private String cmpMsgGroupId;
	private String usrId;
	private String smsGb;
	/**
	 * Checked against USED_CODES by exact string match.
	 */
	private String usedCd;
	/**
	 * Must equal AgentCode.RESERVE_FLAG_N or AgentCode.RESERVE_FLAG_Y; no other value passes
	 * validSubmitItem.
	 */
	private String reservedFg;
	/**
	 * Kept as text, and validSubmitItem only accepts exactly fourteen ASCII digits.
	 */
	private String reservedDttm;
	private String savedFg;
	/**
	 * Must be non-empty for validSubmitItem, like cmpMsgId.
	 */
	private String rcvPhnId;
	private String sndPhnId;
	private String natCd;
	private String assignCd;
	private String sndMsg;
	private String callbackUrl;
	/**
	 * Unlike the String fields, this defaults to 0 rather than null when never set;
	 * validSubmitItem does not look at it.
	 */
	private int contentCnt;
	private String contentMimeType;
	private String contentPath;
	private String cmpSndDttm;
	private String cmpRcvDttm;
	private String regSndDttm;
	private String regRcvDttm;
	private String machineId;
	private String smsStatus;
	private String rsltVal;
	private String msgTitle;
	private String telcoId;
	private String etcChar1;
	private String etcChar2;
	private String etcChar3;
	private String etcChar4;
	/**
	 * Defaults to 0 when never set, as does etcInt6; neither field affects validSubmitItem.
	 */
	private int etcInt5;
	private int etcInt6;

	/**
	 * A row can be sent only with a message id, a receiver, a known used code, an immediate or
	 * reserved flag and a 14-digit yyyyMMddHHmmss reservation time.
	 */
	public boolean validSubmitItem() {
		// The && chain stops at the first failed test, so the null check on reservedDttm runs
		// before matches and no NullPointerException can occur. matches must cover the whole
		// string, so a 13-digit value or one with a trailing space fails. Only the digit count is
		// checked, not whether the digits form a real calendar time, so fourteen nines pass.
		return StringUtils.isNotEmpty(cmpMsgId)
				&& StringUtils.isNotEmpty(rcvPhnId)
				&& USED_CODES.contains(usedCd)
				&& (AgentCode.RESERVE_FLAG_N.equals(reservedFg) || AgentCode.RESERVE_FLAG_Y.equals(reservedFg))
				&& reservedDttm != null && reservedDttm.matches("[0-9]{14}");
	}

	public String getCmpMsgId() {
		return cmpMsgId;
	}

	public void setCmpMsgId(String cmpMsgId) {
		this.cmpMsgId = cmpMsgId;
	}

	public String getCmpMsgGroupId() {
		return cmpMsgGroupId;
	}

	public void setCmpMsgGroupId(String cmpMsgGroupId) {
		this.cmpMsgGroupId = cmpMsgGroupId;
	}

	public String getUsrId() {
		return usrId;
	}

	public void setUsrId(String usrId) {
		this.usrId = usrId;
	}

	public String getSmsGb() {
		return smsGb;
	}

	public void setSmsGb(String smsGb) {
		this.smsGb = smsGb;
	}

	public String getUsedCd() {
		return usedCd;
	}

	public void setUsedCd(String usedCd) {
		this.usedCd = usedCd;
	}

	public String getReservedFg() {
		return reservedFg;
	}

	public void setReservedFg(String reservedFg) {
		this.reservedFg = reservedFg;
	}

	public String getReservedDttm() {
		return reservedDttm;
	}

	public void setReservedDttm(String reservedDttm) {
		this.reservedDttm = reservedDttm;
	}

	public String getSavedFg() {
		return savedFg;
	}

	public void setSavedFg(String savedFg) {
		this.savedFg = savedFg;
	}

	public String getRcvPhnId() {
		return rcvPhnId;
	}

	public void setRcvPhnId(String rcvPhnId) {
		this.rcvPhnId = rcvPhnId;
	}

	public String getSndPhnId() {
		return sndPhnId;
	}

	public void setSndPhnId(String sndPhnId) {
		this.sndPhnId = sndPhnId;
	}

	public String getNatCd() {
		return natCd;
	}

	public void setNatCd(String natCd) {
		this.natCd = natCd;
	}

	public String getAssignCd() {
		return assignCd;
	}

	public void setAssignCd(String assignCd) {
		this.assignCd = assignCd;
	}

	public String getSndMsg() {
		return sndMsg;
	}

	public void setSndMsg(String sndMsg) {
		this.sndMsg = sndMsg;
	}

	public String getCallbackUrl() {
		return callbackUrl;
	}

	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}

	public int getContentCnt() {
		return contentCnt;
	}

	public void setContentCnt(int contentCnt) {
		this.contentCnt = contentCnt;
	}

	public String getContentMimeType() {
		return contentMimeType;
	}

	public void setContentMimeType(String contentMimeType) {
		this.contentMimeType = contentMimeType;
	}

	public String getContentPath() {
		return contentPath;
	}

	public void setContentPath(String contentPath) {
		this.contentPath = contentPath;
	}

	public String getCmpSndDttm() {
		return cmpSndDttm;
	}

	public void setCmpSndDttm(String cmpSndDttm) {
		this.cmpSndDttm = cmpSndDttm;
	}

	public String getCmpRcvDttm() {
		return cmpRcvDttm;
	}

	public void setCmpRcvDttm(String cmpRcvDttm) {
		this.cmpRcvDttm = cmpRcvDttm;
	}

	public String getRegSndDttm() {
		return regSndDttm;
	}

	public void setRegSndDttm(String regSndDttm) {
		this.regSndDttm = regSndDttm;
	}

	public String getRegRcvDttm() {
		return regRcvDttm;
	}

	public void setRegRcvDttm(String regRcvDttm) {
		this.regRcvDttm = regRcvDttm;
	}

	public String getMachineId() {
		return machineId;
	}

	public void setMachineId(String machineId) {
		this.machineId = machineId;
	}

	public String getSmsStatus() {
		return smsStatus;
	}

	public void setSmsStatus(String smsStatus) {
		this.smsStatus = smsStatus;
	}

	public String getRsltVal() {
		return rsltVal;
	}

	public void setRsltVal(String rsltVal) {
		this.rsltVal = rsltVal;
	}

	public String getMsgTitle() {
		return msgTitle;
	}

	public void setMsgTitle(String msgTitle) {
		this.msgTitle = msgTitle;
	}

	public String getTelcoId() {
		return telcoId;
	}

	public void setTelcoId(String telcoId) {
		this.telcoId = telcoId;
	}

	public String getEtcChar1() {
		return etcChar1;
	}

	public void setEtcChar1(String etcChar1) {
		this.etcChar1 = etcChar1;
	}

	public String getEtcChar2() {
		return etcChar2;
	}

	public void setEtcChar2(String etcChar2) {
		this.etcChar2 = etcChar2;
	}

	public String getEtcChar3() {
		return etcChar3;
	}

	public void setEtcChar3(String etcChar3) {
		this.etcChar3 = etcChar3;
	}

	public String getEtcChar4() {
		return etcChar4;
	}

	public void setEtcChar4(String etcChar4) {
		this.etcChar4 = etcChar4;
	}

	public int getEtcInt5() {
		return etcInt5;
	}

	public void setEtcInt5(int etcInt5) {
		this.etcInt5 = etcInt5;
	}

	public int getEtcInt6() {
		return etcInt6;
	}

	public void setEtcInt6(int etcInt6) {
		this.etcInt6 = etcInt6;
	}
}
