/*
 * Converts a message-submit request body between an object and bytes laid out as a fixed-width
 * text header, a variable number of binary attachments, then a fixed-width trailer. parseBodyData
 * walks the bytes with a running offset, and toBodyData writes the same fields in the same order
 * and widths, so any width change must be made in both. Attachments live in three index-aligned
 * lists (type, size, data) that addBinaryData and removeBinaryData change together. With no
 * attachments the body is 569 header bytes plus 44 trailer bytes, 613 in all, and each attachment
 * adds 34 bytes of type and size plus its data.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;
import com.uangel.platform.log.TraceLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;

public class SubmitRequestBody {
	
	private String cmpMsgId;
	private String receiveMdn;
	private String sendPriority;
	private String smsGb;
	private String usedCode;
	private String reservedFlag;
	private String reservedTime;
	private String cmpSendTime;
	private String savedFlag;
	private String sendMdn;
	private String nationalCode;
	private String carrierCode;
	private String reservedId;
	private String reservedWd;
	private String message;
	private String callbackUrl;
	/**
	 * binaryTypes, binarySizes and binaryDatas share indexes. The getters hand out these live
	 * lists, so editing one of them directly breaks the alignment the other methods rely on.
	 */
	private List<String> binaryTypes = new ArrayList<String>();
	private List<Integer> binarySizes = new ArrayList<Integer>();
	private List<byte[]> binaryDatas = new ArrayList<byte[]>();
	private String cpId;
	private String cpContentType;
	private String contentId;
	private String contentPrice;
	
	public String getCmpMsgId() {
		return cmpMsgId;
	}
	public void setCmpMsgId(String cmpMsgId) {
		this.cmpMsgId = cmpMsgId;
	}
	public String getReceiveMdn() {
		return receiveMdn;
	}
	public void setReceiveMdn(String receiveMdn) {
		this.receiveMdn = receiveMdn;
	}
	public String getSendPriority() {
		return sendPriority;
	}
	public void setSendPriority(String sendPriority) {
		this.sendPriority = sendPriority;
	}
	public String getSmsGb() {
		return smsGb;
	}
	public void setSmsGb(String smsGb) {
		this.smsGb = smsGb;
	}
	public String getUsedCode() {
		return usedCode;
	}
	public void setUsedCode(String usedCode) {
		this.usedCode = usedCode;
	}
	public String getReservedFlag() {
		return reservedFlag;
	}
	public void setReservedFlag(String reservedFlag) {
		this.reservedFlag = reservedFlag;
	}
	public String getReservedTime() {
		return reservedTime;
	}
	public void setReservedTime(String reservedTime) {
		this.reservedTime = reservedTime;
	}
	public String getCmpSendTime() {
		return cmpSendTime;
	}
	public void setCmpSendTime(String cmpSendTime) {
		this.cmpSendTime = cmpSendTime;
	}
	public String getSavedFlag() {
		return savedFlag;
	}
	public void setSavedFlag(String savedFlag) {
		this.savedFlag = savedFlag;
	}
	public String getSendMdn() {
		return sendMdn;
	}
	public void setSendMdn(String sendMdn) {
		this.sendMdn = sendMdn;
	}
	public String getNationalCode() {
		return nationalCode;
	}
	public void setNationalCode(String nationalCode) {
		this.nationalCode = nationalCode;
	}
	public String getCarrierCode() {
		return carrierCode;
	}
	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}
	public String getReservedId() {
		return reservedId;
	}
	public void setReservedId(String reservedId) {
		this.reservedId = reservedId;
	}
	public String getReservedWd() {
		return reservedWd;
	}
	public void setReservedWd(String reservedWd) {
		this.reservedWd = reservedWd;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public String getCallbackUrl() {
		return callbackUrl;
	}
	public void setCallbackUrl(String callbackUrl) {
		this.callbackUrl = callbackUrl;
	}
	public List<String> getBinaryType() {
		return binaryTypes;
	}
	public List<Integer> getBinarySizes() {
		return binarySizes;
	}
	public List<byte[]> getBinaryDatas() {
		return binaryDatas;
	}
	
	/**
	 * Appends to all three lists, so one index addresses the type, size and data of a single
	 * attachment.
	 */
	public void addBinaryData(final String binaryType, final byte[] binaryData) {
		binaryTypes.add(binaryType);
		binarySizes.add(binaryData.length);
		binaryDatas.add(binaryData);
	}
	
	public void removeBinaryData(final int i) {
		binaryTypes.remove(i);
		// With an int argument this calls List.remove(int index) rather than remove(Object), so it
		// drops the entry at i and not an element equal to i.
		binarySizes.remove(i);
		binaryDatas.remove(i);
	}
	
	public int getBinaryCount() {
		return binaryDatas.size();
	}
	
	public String getCpId() {
		return cpId;
	}
	public void setCpId(String cpId) {
		this.cpId = cpId;
	}
	public String getCpContentType() {
		return cpContentType;
	}
	public void setCpContentType(String cpContentType) {
		this.cpContentType = cpContentType;
	}
	public String getContentId() {
		return contentId;
	}
	public void setContentId(String contentId) {
		this.contentId = contentId;
	}
	public String getContentPrice() {
		return contentPrice;
	}
	public void setContentPrice(String contentPrice) {
		this.contentPrice = contentPrice;
	}
	
	/**
	 * Header fields are trimmed as they are read, and the attachment count sits at byte offset
	 * 567. A body that ends before a field's end makes the String constructor throw
	 * IndexOutOfBoundsException.
	 */
	public static SubmitRequestBody parseBodyData(byte[] bodyData) {
		SubmitRequestBody body = new SubmitRequestBody();
		
		int dataIdx = 0;
		
		body.setCmpMsgId(new String(bodyData, dataIdx, 20).trim());
		dataIdx += 20;
		
		body.setReceiveMdn(new String(bodyData, dataIdx, 24).trim());
		dataIdx += 24;
		
		body.setSendPriority(new String(bodyData, dataIdx, 1).trim());
		dataIdx += 1;
		
		body.setSmsGb(new String(bodyData, dataIdx, 1).trim());
		dataIdx += 1;
		
		body.setUsedCode(new String(bodyData, dataIdx, 2).trim());
		dataIdx += 2;
		
		body.setReservedFlag(new String(bodyData, dataIdx, 1).trim());
		dataIdx += 1;
		
		body.setReservedTime(new String(bodyData, dataIdx, 14).trim());
		dataIdx += 14;
		
		body.setCmpSendTime(new String(bodyData, dataIdx, 14).trim());
		dataIdx += 14;
		
		body.setSavedFlag(new String(bodyData, dataIdx, 1).trim());
		dataIdx += 1;
		
		body.setSendMdn(new String(bodyData, dataIdx, 24).trim());
		dataIdx += 24;
		
		body.setNationalCode(new String(bodyData, dataIdx, 8).trim());
		dataIdx += 8;
		
		body.setCarrierCode(new String(bodyData, dataIdx, 5).trim());
		dataIdx += 5;
		
		body.setReservedId(new String(bodyData, dataIdx, 20).trim());
		dataIdx += 20;
		
		body.setReservedWd(new String(bodyData, dataIdx, 32).trim());
		dataIdx += 32;
		
		body.setMessage(new String(bodyData, dataIdx, 200).trim());
		dataIdx += 200;
		
		body.setCallbackUrl(new String(bodyData, dataIdx, 200).trim());
		dataIdx += 200;
		
		// A count of zero or below leaves the loop unrun, so the trailer starts right after these
		// two bytes.
		int binaryCount = Integer.parseInt(new String(bodyData, dataIdx, 2).trim());
		dataIdx += 2;
		
		if(binaryCount > 0) {
			for(int i=0 ; i<binaryCount ; i++) {
				final String binaryType = new String(bodyData, dataIdx, 24).trim();
				dataIdx += 24;
				
				final int binarySize = Integer.parseInt(new String(bodyData, dataIdx, 10).trim());
				dataIdx += 10;
				
				// A bad size fails here with IndexOutOfBoundsException. Without this check,
				// copyOfRange would throw IllegalArgumentException for a negative size or zero-pad
				// a copy that runs past the end.
				if(binarySize < 0 || binarySize > bodyData.length - dataIdx) {
					throw new IndexOutOfBoundsException("binary size out of range: " + binarySize);
				}
				
				// The attachment is copied, so later changes to bodyData do not reach it. For a
				// 100-byte attachment after the count, the type and size end at 603, so the copy
				// covers 603 to 702 and dataIdx moves to 703.
				final byte[] binaryData = Arrays.copyOfRange(bodyData, dataIdx, dataIdx+binarySize);
				dataIdx += binarySize;
				
				body.addBinaryData(binaryType, binaryData);
			}				
		}
		
		// These four trailer fields are not trimmed, so any padding stays in the values. The last
		// field needs no offset update because nothing follows it.
		body.setCpId(new String(bodyData, dataIdx, 16));
		dataIdx += 16;
		
		body.setCpContentType(new String(bodyData, dataIdx, 4));
		dataIdx += 4;
		
		body.setContentId(new String(bodyData, dataIdx, 16));
		dataIdx += 16;
		
		body.setContentPrice(new String(bodyData, dataIdx, 8));
		
		return body;
	}
	
	public byte[] toBodyData() {
		final int binaryCount = binaryDatas.size();
		// The starting capacity is 1024 plus every attachment size. Auto-expand lets the buffer
		// grow if the fixed text plus the per-attachment headers (613 + 34 per attachment) outgrow
		// it.
		int bufSize = 1024;
		
		for(int i=0 ; i<binaryCount ; i++) {
			bufSize += binarySizes.get(i);
		}
		
		IoBuffer buf = IoBuffer.allocate(bufSize);
		buf.setAutoExpand(true);
		
		StringBuilder strBuf = new StringBuilder(1024)
				.append(MessageUtil.strPad(cmpMsgId, 20))
				.append(MessageUtil.strPad(receiveMdn, 24))
				.append(MessageUtil.strPad(sendPriority, 1))
				.append(MessageUtil.strPad(smsGb, 1))
				.append(MessageUtil.strPad(usedCode, 2))
				.append(MessageUtil.strPad(reservedFlag, 1))
				.append(MessageUtil.strPad(reservedTime, 14))
				.append(MessageUtil.strPad(cmpSendTime, 14))
				.append(MessageUtil.strPad(savedFlag, 1))
				.append(MessageUtil.strPad(sendMdn, 24))
				.append(MessageUtil.strPad(nationalCode, 8))
				.append(MessageUtil.strPad(carrierCode, 5))
				.append(MessageUtil.strPad(reservedId, 20))
				.append(MessageUtil.strPad(reservedWd, 32))
				.append(MessageUtil.strPad(message, 200))
				.append(MessageUtil.strPad(callbackUrl, 200))
				.append(MessageUtil.numPad(String.valueOf(binaryCount), 2));
		
		// getBytes here and the String constructor on the parse side both use the platform default
		// charset.
		buf.put(strBuf.toString().getBytes());
		
		if(binaryCount > 0) {
			for(int i=0 ; i<binaryCount ; i++) {
				buf.put(MessageUtil.strPad(binaryTypes.get(i), 24).getBytes());
				buf.put(MessageUtil.numPad(String.valueOf(binarySizes.get(i)), 10).getBytes());
				buf.put(binaryDatas.get(i));
			}
		}
		
		buf.put(MessageUtil.strPad(cpId, 16).getBytes());
		buf.put(MessageUtil.strPad(cpContentType, 4).getBytes());
		buf.put(MessageUtil.strPad(contentId, 16).getBytes());
		buf.put(MessageUtil.strPad(contentPrice, 8).getBytes());
		
		// flip sets the limit to the bytes written and rewinds to zero, so bodyData receives
		// exactly the encoded body rather than the whole capacity.
		buf.flip();
		
		byte[] bodyData = new byte[buf.limit()];
		buf.get(bodyData);
		
		// Logs the whole body as text, attachment bytes included.
		TraceLog.debug("[%s]", new String(bodyData));
		
		return bodyData;
	}

}
