/*
 * Encodes and decodes the control request body as two 4-byte text fields: a command followed by
 * its value. parseBodyData reads the fields at the same offsets that toBodyData writes them.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

public class ControlRequestBody {
	private String controlCommand;
	private String controlValue;
	
	public ControlRequestBody(){}
	
	public ControlRequestBody(String controlCommand, String controlValue){
		this.controlCommand = controlCommand;
		this.controlValue = controlValue;
	}
	
	public String getControlCommand() {
		return controlCommand;
	}
	public void setControlCommand(String controlCommand) {
		this.controlCommand = controlCommand;
	}
	public String getControlValue() {
		return controlValue;
	}
	public void setControlValue(String controlValue) {
		this.controlValue = controlValue;
	}
	
	public static ControlRequestBody parseBodyData(byte[] bodyData) {
		ControlRequestBody body = new ControlRequestBody();
		int dataIdx = 0;
		// Command at bytes 0-3, value at 4-7, so a valid body is 8 bytes. Both are trimmed, so a
		// blank field comes back as an empty string.
		body.setControlCommand(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		body.setControlValue(new String(bodyData, dataIdx, 4).trim());
		return body;
	}
	
	/**
	 * Writes 4 + 4 = 8 characters; the builder capacity of 36 is only an initial size.
	 */
	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(36)
			.append(MessageUtil.strPad(this.controlCommand, 4))
			.append(MessageUtil.strPad(this.controlValue, 4));
		return strBuf.toString().getBytes();
	}
}
