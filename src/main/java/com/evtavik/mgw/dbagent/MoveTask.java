/*
 * Moves queued message rows into a history table, one row at a time, but only inside a daily time
 * window set in Env. Each run selects a batch through AgentDao and picks a history table for each
 * row. It creates that table when DBAgent's table map lacks it, inserts the row there, and then
 * deletes the source row. The static flags record how far the current row got, so the
 * DataAccessException handler can choose its recovery; they are cleared after each row and again
 * in finally.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.db.AgentDao;
import com.evtavik.mgw.dbagent.db.MessageVo;
import com.uangel.platform.common.Env;
import com.uangel.platform.jdbc.exception.DataAccessException;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.util.DateUtil;

import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimerTask;

public class MoveTask extends TimerTask 
{
	private AgentDao	agentDao;
	private List<MessageVo>	moveList;
	/**
	 * Static, so every MoveTask instance shares them; they describe only the row currently being
	 * moved.
	 */
	private static boolean isInsertSucc = false;
	private static boolean isDeleteSucc = false;

	public MoveTask(AgentDao dao)
	{
		agentDao = dao;
	}

	private List<MessageVo> doSelectMoveList() throws DataAccessException
	{
		String agentId = Env.getValue("AGENT_ID");
		List<MessageVo> list = agentDao.selectMoveList(agentId, 1000);
		TraceLog.info("Select move size [%d]", list.size());
		return list;
	}
	
	@Override
	public void run() 
	{
		GregorianCalendar date = new GregorianCalendar();
		GregorianCalendar startDate = new GregorianCalendar();
		GregorianCalendar endDate = new GregorianCalendar();
		
		int startTime = Env.getInt("MOVE_START_HOUR", 0);
		// GregorianCalendar is lenient, so hour 24 normalizes to 00:00 of the next day; with all
		// defaults the window runs from today 00:00 to tomorrow 00:00.
		int endTime = Env.getInt("MOVE_END_HOUR", 24);
		int startMinute = Env.getInt("MOVE_START_MINUTE", 0);
		int endMinute = Env.getInt("MOVE_END_MINUTE", 0);

		startDate.set(Calendar.HOUR_OF_DAY, startTime);
		startDate.set(Calendar.MINUTE, startMinute);
		startDate.set(Calendar.SECOND, 0);
		endDate.set(Calendar.HOUR_OF_DAY, endTime);
		endDate.set(Calendar.MINUTE, endMinute);
		endDate.set(Calendar.SECOND, 0);
		
		// Example: start 22:00, end 06:00. The start hour is larger, so endDate moves to tomorrow
		// 06:00. At 02:00 the end hour 6 is at least 2, so date also moves ahead a day and falls
		// inside the window. At 23:00 date stays today and is still inside.
		if (startDate.get(Calendar.HOUR_OF_DAY) > endDate.get(Calendar.HOUR_OF_DAY) ||
			(startDate.get(Calendar.HOUR_OF_DAY) == endDate.get(Calendar.HOUR_OF_DAY) &&
			 startDate.get(Calendar.MINUTE) > endDate.get(Calendar.MINUTE))) {
			//endDate is on the next day of today
			endDate.add(GregorianCalendar.DATE, 1);

			//current time before endDate's hour is treated as the next day
			if (date.get(Calendar.HOUR_OF_DAY) >= 0 &&
			    endDate.get(Calendar.HOUR_OF_DAY) >= date.get(Calendar.HOUR_OF_DAY)) {
				date.add(GregorianCalendar.DATE, 1);
			}
		}
		
		if (date.getTime().after(startDate.getTime()) &&
			date.getTime().before(endDate.getTime())) {//move time

			String tableDate = "";
			String tableName = "";
			String cmpSndDttm = "";	//cmp_snd_dttm of moveList
			int i = 0;

			try 
			{
				this.moveList = doSelectMoveList();
				
				int size = this.moveList.size();
				for (i=0; i<size; i++) {
				
					// With type 1, the first six characters of a yyyyMMddHHmmss timestamp (yyyyMM)
					// become a suffix, giving one table per month. With any other value tableDate
					// stays empty and the base name is used.
					if (Env.getInt("HIST_TABLE_TYPE", 1) == 1) {
						cmpSndDttm = this.moveList.get(i).getCmpSndDttm();
						// A missing or empty timestamp falls back to the current time, so the row
						// goes to the current month's table.
						if (cmpSndDttm == null || cmpSndDttm.length() <= 0) {
							TraceLog.info("cmpSndDttm is null... so set current time[cmp_msg_id:%s]",
									this.moveList.get(i).getCmpMsgId());
							cmpSndDttm = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");
						}
						tableDate = "_" + cmpSndDttm.substring(0, 6);
					}

					tableName = Env.getValue("DB_TBL_HIST_NAME", "TBL_MSG_HIST") + tableDate;
					
					TraceLog.debug("tableMap is [%d]",DBAgent.getInstance().getTableMap().get(tableName));
					if (DBAgent.getInstance().getTableMap().get(tableName) == null) {
						TraceLog.info("tableMap is Null!");
						agentDao.createResultTable(tableName);
					}
					
					int rs = agentDao.insertMoveList(this.moveList.get(i), tableName);
					// Only a count of exactly 1 counts as success. On this path the source row is
					// deleted only after its history copy was written.
					if (rs == 1) {
						isInsertSucc = true;
					}
					
					if (isInsertSucc) {
						rs = agentDao.deleteByCmpMsgId(this.moveList.get(i).getCmpMsgId());
						if (rs == 1) {
							isDeleteSucc = true;
						}
					}
					
					TraceLog.info("CMP_MSG_ID[%s] is moved", this.moveList.get(i).getCmpMsgId());
					
					// Cleared before the next row so that the handler sees only the failing row's
					// progress.
					isInsertSucc = false;
					isDeleteSucc = false;
					
				}			
			}
			
			catch (DataAccessException e) 
			{	
				// i still points at the failing row. If the insert was refused as a duplicate
				// (SQLSTATE class 23) and nothing was deleted, the source row is dropped. If the
				// insert worked but the delete failed, the delete is retried. Any other failure keeps
				// the row. Either way the run stops, and the remaining rows wait for the next run.
				if (isInsertSucc == false && isDeleteSucc == false && e.getCause() instanceof SQLException
						&& String.valueOf(((SQLException) e.getCause()).getSQLState()).startsWith("23")){
					try 
					{
						agentDao.deleteByCmpMsgId(this.moveList.get(i).getCmpMsgId());
					}	
					catch (Exception ex) 
					{
						TraceLog.printStackTrace(e);
						return;
					}
					TraceLog.info("Duplication CMP_MSG_ID[%s] Deleted", this.moveList.get(i).getCmpMsgId());						
				}	
				
				else if(isInsertSucc == true && isDeleteSucc == false){
					
					try 
					{
						agentDao.deleteByCmpMsgId(this.moveList.get(i).getCmpMsgId());
					}	
					catch (Exception ex) 
					{
						TraceLog.printStackTrace(e);
						return;
					}
					TraceLog.info("Delete Failed CMP_MSG_ID[%s] Deleted", this.moveList.get(i).getCmpMsgId());	
				}	
				
				TraceLog.printStackTrace(e);				
				return;	
			} 
			catch(Exception e) 
			{	
				TraceLog.printStackTrace(e);
				return;
			} 
			finally 
			{
				// Runs on every exit, including the returns above, so the next run starts with
				// both flags false.
				isInsertSucc = false;
				isDeleteSucc = false;
			}			
		} else {
			TraceLog.info("This is not time to move table!!!");
		}
	}
}
