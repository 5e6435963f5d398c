/*
 * Periodically passes AgentDao a cutoff of now minus SUBMI_ACK_PERIOD seconds, so rows whose
 * CMP_SND_DTTM is older have their status updated for a submit retry.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.db.AgentDao;
import com.uangel.platform.common.Env;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.util.DateUtil;

import java.util.Date;
import java.util.TimerTask;

public class ReSubmitTask extends TimerTask 
{
	private AgentDao agentDao;

	public ReSubmitTask(AgentDao dao)
	{
		agentDao = dao;
	}

	@Override
	public void run() 
	{
		int ret = 0;
		// Converts seconds to milliseconds; the default 10000 gives 10,000,000 ms, about 2 h 47
		// min.
		int ackTime = Env.getInt("SUBMI_ACK_PERIOD", 10000) * 1000;
		
		Date dt = new Date(new Date().getTime() - ackTime);
		String resubmitTime = DateUtil.dateToString(dt, "yyyyMMddHHmmss");
		TraceLog.info("Check Submit Retry Time CMP_SND_DTTM < %s", resubmitTime);
		try {
			ret = agentDao.updateSubmitStatusRetry(resubmitTime);
			TraceLog.info("sms_status updated for submit retry[%d]", ret);
		} catch (Exception e) {
			TraceLog.printStackTrace(e);
		}
	}
}
