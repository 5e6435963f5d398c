/*
 * Tests validSubmitItem. A row with an id, a phone number, used code 31, flag R and a 14-digit
 * reserved time passes. Each later case breaks one field and expects refusal: empty id, null
 * phone, used code 99, flag X, and a 12-digit or null reserved time.
 */
package com.evtavik.mgw.dbagent.db;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MessageVoTest {

	private MessageVo valid() {
		MessageVo vo = new MessageVo();
		vo.setCmpMsgId("1");
		vo.setRcvPhnId("01012345678");
		vo.setUsedCd("31");
		vo.setReservedFg("R");
		vo.setReservedDttm("20261217103000");
		return vo;
	}

	@Test
	public void validSubmitItemNeedsEveryFieldTheSubmitReads() {
		assertTrue(valid().validSubmitItem());

		MessageVo vo = valid();
		vo.setCmpMsgId("");
		assertFalse(vo.validSubmitItem());
		vo = valid();
		vo.setRcvPhnId(null);
		assertFalse(vo.validSubmitItem());
		vo = valid();
		vo.setUsedCd("99");
		assertFalse(vo.validSubmitItem());
		vo = valid();
		vo.setReservedFg("X");
		assertFalse(vo.validSubmitItem());
		vo = valid();
		vo.setReservedDttm("202612171030");
		assertFalse(vo.validSubmitItem());
		vo = valid();
		vo.setReservedDttm(null);
		assertFalse(vo.validSubmitItem());
	}
}
