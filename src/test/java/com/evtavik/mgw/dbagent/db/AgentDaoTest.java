/*
 * Tests MySqlAgentDao against the fixture queue table, and the row-limit SQL that each dialect's
 * DAO builds. loadConf loads the environment and schema once for the class. deleteRows removes the
 * rows of both test user ids after every test. message builds a ready row with status 0, machine
 * id 7 and used code 00. The tests cover which rows selectSubmitList returns and in what order, a
 * create, update, get and delete round trip with its row counts, and the limit syntax of five
 * dialects.
 */
package com.evtavik.mgw.dbagent.db;

import static com.evtavik.mgw.dbagent.AgentFixture.QUEUE;
import static com.evtavik.mgw.dbagent.AgentFixture.db;
import static com.evtavik.mgw.dbagent.AgentFixture.now;
import static com.evtavik.mgw.dbagent.AgentFixture.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evtavik.mgw.dbagent.AgentFixture;
import com.uangel.platform.jdbc.JdbcTemplate;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AgentDaoTest {
	private static final String USR = "DAOTEST";
	private JdbcTemplate jdbcTemplate = new JdbcTemplate(db());
	/**
	 * Client type 0 selects rows by the agent id given to selectSubmitList. A later test builds a
	 * client-type 1 DAO that selects by machine id instead.
	 */
	private MySqlAgentDao dao = new MySqlAgentDao(jdbcTemplate, QUEUE, 0, "", false, "");

	@BeforeClass
	public static void loadConf() throws Exception {
		AgentFixture.loadEnv();
		AgentFixture.loadSchema();
	}

	@After
	public void deleteRows() throws Exception {
		// Both user ids the tests insert with are cleared, including the row created for OTHER.
		sql("DELETE FROM " + QUEUE + " WHERE USR_ID IN (?, ?)", USR, "OTHER");
	}

	private MessageVo message(String id, String usrId, String reservedFg, String reservedDttm) {
		MessageVo vo = new MessageVo();
		vo.setCmpMsgId(id);
		vo.setUsrId(usrId);
		vo.setMachineId("7");
		vo.setUsedCd("00");
		vo.setReservedFg(reservedFg);
		vo.setReservedDttm(reservedDttm);
		vo.setRcvPhnId("01012345678");
		vo.setSndMsg("hello");
		vo.setSmsStatus("0");
		return vo;
	}

	private List<String> ids(List<MessageVo> list) {
		List<String> ids = new ArrayList<String>();
		for (MessageVo vo : list) {
			ids.add(vo.getCmpMsgId());
		}
		return ids;
	}

	@Test
	public void selectSubmitListTakesTheAgentsReadyRows() throws Exception {
		dao.create(message("90001", USR, "I", now(0)));
		dao.create(message("90002", USR, "R", now(-60000)));
		// 90003 is reserved for a later time, 90004 belongs to another user and 90005 is already
		// at status 1. None of the three is expected in this agent's list.
		dao.create(message("90003", USR, "R", now(3600000)));
		dao.create(message("90004", "OTHER", "I", now(0)));
		MessageVo sent = message("90005", USR, "I", now(0));
		sent.setSmsStatus("1");
		dao.create(sent);

		List<String> expected = new ArrayList<String>();
		expected.add("90001");
		expected.add("90002");
		// The rows are expected in ascending id order. A limit of 1 keeps only the first one,
		// 90001.
		assertEquals(expected, ids(dao.selectSubmitList(USR, 10)));
		assertEquals(expected.subList(0, 1), ids(dao.selectSubmitList(USR, 1)));

		// Any other client type selects by MACHINE_ID instead of the agent id.
		MySqlAgentDao machineDao = new MySqlAgentDao(jdbcTemplate, QUEUE, 1, "7", false, "");
		// Inserting at index 2 gives 90001, 90002, 90004. 90004 joins because its MACHINE_ID is
		// also 7, while the agent id "NONE" plays no part. 90003 and 90005 stay out for the same
		// reasons as before.
		expected.add(2, "90004");
		assertEquals(expected, ids(machineDao.selectSubmitList("NONE", 10)));
	}

	@Test
	public void createUpdateGetAndDeleteARow() throws Exception {
		MessageVo vo = message("90011", USR, "I", now(0));
		vo.setContentCnt(1);
		vo.setContentMimeType("image/jpeg");
		// create returns the number of rows inserted.
		assertEquals(1, dao.create(vo));
		assertEquals("image/jpeg", dao.getByCmpMsgId("90011").getContentMimeType());

		vo.setSndMsg("changed");
		vo.setSmsStatus("2");
		assertEquals(1, dao.update(vo));
		MessageVo read = dao.getByCmpMsgId("90011");
		assertEquals("changed", read.getSndMsg());
		assertEquals("2", read.getSmsStatus());
		// The content count was set before create and was not changed, so the update must keep it.
		assertEquals(1, read.getContentCnt());

		assertEquals(1, dao.deleteByCmpMsgId("90011"));
		assertNull(dao.getByCmpMsgId("90011"));
		// Deleting an id that is already gone returns 0 rather than throwing.
		assertEquals(0, dao.deleteByCmpMsgId("90011"));
	}

	@Test
	public void eachDialectLimitsTheRows() {
		// Each DAO is built with a null template because getLimitQuery only rewrites the SQL
		// string. Oracle wraps the query in a rownum subquery, SQL Server puts TOP after SELECT,
		// Db2 appends FETCH FIRST, and MySQL and Altibase append LIMIT.
		String select = "SELECT * FROM T WHERE A = ? ORDER BY CMP_MSG_ID ASC";
		assertEquals("SELECT * FROM ( SELECT T1.*, rownum FROM (" + select + " ) T1) WHERE rownum <= 5",
				new OracleAgentDao(null, QUEUE, 0, "").getLimitQuery(select, 5));
		assertEquals("SELECT TOP 5 * FROM T WHERE A = ? ORDER BY CMP_MSG_ID ASC",
				new MsSqlAgentDao(null, QUEUE, 0, "").getLimitQuery(select, 5));
		assertEquals(select + " FETCH FIRST 5 ROWS ONLY", new Db2AgentDao(null, QUEUE, 0, "").getLimitQuery(select, 5));
		assertEquals(select + " LIMIT 5", new MySqlAgentDao(null, QUEUE, 0, "").getLimitQuery(select, 5));
		assertEquals(select + " LIMIT 5", new AltibaseAgentDao(null, QUEUE, 0, "").getLimitQuery(select, 5));
	}
}
