package com.evtavik.mgw.dbagent;

import static com.evtavik.mgw.dbagent.AgentFixture.QUEUE;
import static com.evtavik.mgw.dbagent.AgentFixture.count;
import static com.evtavik.mgw.dbagent.AgentFixture.gateway;
import static com.evtavik.mgw.dbagent.AgentFixture.histTable;
import static com.evtavik.mgw.dbagent.AgentFixture.insert;
import static com.evtavik.mgw.dbagent.AgentFixture.loadEnv;
import static com.evtavik.mgw.dbagent.AgentFixture.now;
import static com.evtavik.mgw.dbagent.AgentFixture.row;
import static com.evtavik.mgw.dbagent.AgentFixture.sql;
import static com.evtavik.mgw.dbagent.AgentFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evtavik.mgw.dbagent.codec.AgentCodecFactory;
import com.evtavik.mgw.dbagent.db.MySqlAgentDao;
import com.evtavik.mgw.gateway.GatewayStandIn;
import com.uangel.platform.util.DateUtil;
import com.uangel.platform.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Each job of the agent, run by DBAgent.main against the MariaDB and the gateway stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AgentJobsTest {

	@BeforeClass
	public static void startAgent() throws Exception {
		// Runs once per class; AgentFixture.startAgent does nothing if the agent is already
		// running.
		AgentFixture.startAgent();
	}

	@After
	public void resetEnv() throws Exception {
		// With no pairs this reloads the unchanged test configuration.
		loadEnv();
	}

	private static String d2(String id) {
		// Quotes the literal parts and allows any number between them; the space after the id
		// keeps "3001" from also matching "30011".
		return Pattern.quote("recv D2 00 ") + "\\d+ " + Pattern.quote("CMP_MSG_ID=" + id + " ");
	}

	private static void waitForLine(String regex) throws Exception {
		waitFor(regex, () -> count(regex) > 0);
	}

	private static void waitForResult(String id, String status, String resultVal) throws Exception {
		// If the row is in neither table, row(id) returns null and the get throws, which ends
		// waitFor and fails the test.
		waitFor(id + " at " + status + "/" + resultVal, () -> {
			Map<String, String> row = row(id);
			return status.equals(row.get("SMS_STATUS")) && resultVal.equals(row.get("RSLT_VAL"));
		});
	}

	/** Rows that become ready together, in one update. */
	private static void insertTogether(String... ids) throws Exception {
		// Rows are inserted with status 5 and switched to 0 by a single UPDATE, so they all become
		// ready in the same statement.
		for (String id : ids) {
			insert(id, "SMS_STATUS", "5");
		}
		sql("UPDATE " + QUEUE + " SET SMS_STATUS = '0' WHERE SMS_STATUS = '5'");
	}

	/**
	 * The settings of a daily window from now + startMinutes to now + endMinutes, with more pairs.
	 */
	private static String[] window(String prefix, int startMinutes, int endMinutes, String... more) {
		// Extra pairs come first, then the hour and minute of START and of END. If now is 10:00,
		// startMinutes 3 and endMinutes 2 give 10:03 to 10:02, a window that wraps past midnight
		// and covers all but a minute; Calendar.add carries over into the hour and day.
		List<String> env = new ArrayList<String>(Arrays.asList(more));
		for (String end : new String[] { "START", "END" }) {
			Calendar at = Calendar.getInstance();
			at.add(Calendar.MINUTE, end.equals("START") ? startMinutes : endMinutes);
			env.addAll(Arrays.asList(prefix + "_" + end + "_HOUR", String.valueOf(at.get(Calendar.HOUR_OF_DAY)),
					prefix + "_" + end + "_MINUTE", String.valueOf(at.get(Calendar.MINUTE))));
		}
		return env.toArray(new String[0]);
	}

	@Test
	public void j01_startPicksTheDaoOfTheDriverClass() throws Exception {
		DBAgent agent = DBAgent.getInstance();
		assertTrue(agent.getSubmitDao() instanceof MySqlAgentDao);
		assertEquals(AgentCode.MYSQL, agent.getDbType());
		assertEquals(8, agent.getDataSource().getMaxActive());
		assertEquals("select 1", agent.getDataSource().getValidationQuery());

		// A driver class that connects but has no DAO stops the start.
		Path dir = Files.createTempDirectory("conf");
		AgentFixture.writeConf(new File(dir.toFile(), "DBAgent.conf"), "DB_DRIVER_CLASS", "com.mysql.cj.jdbc.Driver");
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// The new loader has a null parent and sees only that directory, and the finally block
		// restores the old loader so later tests are unaffected.
		Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { dir.toUri().toURL() }, null));
		try {
			DBAgent.main(new String[0]);
			fail("started with an unsupported driver");
		} catch (IllegalStateException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Not supported database!"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	public void j02_loginAndReconnectOfAnEmptySlot() throws Exception {
		// Exactly one of each answer is expected, which holds only while no session has
		// reconnected since startAgent.
		assertEquals(1, count(Pattern.quote("[19000] send S1 01 1000000000 CODE=1000 MSG=success TPS=10 ")));
		assertEquals(1, count(Pattern.quote("[19001] send A2 01 1000000000 CODE=1000")));
		assertEquals(1, count(Pattern.quote("[19002] send A2 01 1000000000 CODE=1000")));

		SessionManager sessionManager = DBAgent.getInstance().getSessionManager();
		// Closing the second session should bring a second login answer from port 19002, as the
		// wait below checks.
		sessionManager.getAgentSessions().get(1).closeNow();
		waitFor("slot 1 connected again", () -> count(Pattern.quote("[19002] send A2 01 1000000000 CODE=1000")) == 2
				&& sessionManager.getAgentSessionCount() == 2);
	}

	@Test
	public void j02b_aRefusedLoginIsTriedAgainEverySecond() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GatewayStandIn refusing = new GatewayStandIn(19010, new int[] { 19011 }, "dbagent", "another", 10, new PrintStream(out, true));
		refusing.start();
		GatewayStandIn accepting = new GatewayStandIn(19010, new int[] { 19011 }, "dbagent", "dbagent01", 10, new PrintStream(out, true));
		NioSocketConnector connector = new NioSocketConnector();
		connector.getFilterChain().addLast("codecFilter", new ProtocolCodecFilter(new AgentCodecFactory()));
		connector.setHandler(new IoHandlerAdapter());
		SessionManager sessionManager = new SessionManager(connector, new InetSocketAddress("127.0.0.1", 19010));
		// initSession runs on its own daemon thread and is expected to return once a login
		// succeeds, which join waits for for up to 20 seconds.
		Thread login = new Thread(sessionManager::initSession);
		login.setDaemon(true);
		login.start();
		try {
			waitFor("two refused logins", () -> count(out.toString(), "send S1 01 \\d+ CODE=1002 ") == 2);
			refusing.stop();
			accepting.start();
			login.join(20000);
			assertEquals(1, sessionManager.getAgentSessionCount());
		} finally {
			refusing.stop();
			accepting.stop();
			connector.dispose();
		}
	}

	@Test
	public void j03_aReadyRowIsSentAsD2() throws Exception {
		insert("3001");
		waitForLine(d2("3001") + Pattern.quote("RCV=01012345678 USED_CD=00 RESERVED_FG=I MSG="
				+ StringUtil.base64Encode("hello 3001".getBytes()) + " PARTS=[]"));
		waitForResult("3001", "9", "1000");
		assertNotNull(row("3001").get("CMP_SND_DTTM"));

		// A callback text of three-byte characters, cut at 200 bytes inside one of them.
		insert("3002", "CALLBACK_URL", new String(new char[100]).replace('\0', '\uAC00'));
		waitForLine(d2("3002") + ".*" + Pattern.quote(" PARTS=[]"));
		waitForResult("3002", "9", "1000");
	}

	@Test
	public void j03b_lmsAndMmsCarryTheirParts() throws Exception {
		// Without CHAR_SET the text is encoded in the JVM's own charset.
		loadEnv("CHAR_SET", null);
		Path image = Files.createTempFile("mms", ".jpg");
		Files.write(image, new byte[1234]);
		// SND_MSG "a long body" is 11 characters, which is the 11 expected in PARTS; the image
		// file below is written with 1234 bytes, the 1234 expected there.
		insert("3101", "USED_CD", "10", "CONTENT_CNT", "1", "CONTENT_MIME_TYPE", "text/plain", "MSG_TITLE", "title",
				"SND_MSG", "a long body");
		insert("3102", "USED_CD", "20", "CONTENT_CNT", "1", "CONTENT_MIME_TYPE", "image/jpeg", "CONTENT_PATH",
				image.toString(), "MSG_TITLE", "picture");
		// For these used codes the MSG field carries the encoded title rather than the body.
		waitForLine(d2("3101") + ".*" + Pattern.quote(" MSG=" + StringUtil.base64Encode("title".getBytes())
				+ " PARTS=[text/plain:11]"));
		waitForLine(d2("3102") + ".*" + Pattern.quote(" MSG=" + StringUtil.base64Encode("picture".getBytes())
				+ " PARTS=[image/jpeg:1234]"));
	}

	@Test
	public void j03c_invalidAndExpiredRowsFailWithoutBeingSent() throws Exception {
		// With a two-hour limit, 3202 at three hours old and 3201 with used code 99 should fail
		// with 0999, while 3203 at one hour old is still sent.
		loadEnv("IGNORE_DATA_HOUR", "2");
		insertTogether("3201", "3202", "3203");
		sql("UPDATE " + QUEUE + " SET USED_CD = '99' WHERE CMP_MSG_ID = 3201");
		sql("UPDATE " + QUEUE + " SET RESERVED_DTTM = ? WHERE CMP_MSG_ID = 3202", now(-3 * 3600000));
		sql("UPDATE " + QUEUE + " SET RESERVED_DTTM = ? WHERE CMP_MSG_ID = 3203", now(-3600000));
		// Waiting for 3203 first means the three rows have been handled before the other two
		// results are checked.
		waitForLine(d2("3203"));
		waitForResult("3201", "9", "0999");
		waitForResult("3202", "9", "0999");
		assertEquals(0, count(d2("3201")) + count(d2("3202")));
	}

	@Test
	public void j04_nothingIsSentInsideTheStopWindow() throws Exception {
		// From three minutes ahead, over midnight, to two minutes ahead: now is inside.
		loadEnv(window("SUBMIT_STOP", 3, 2, "SUBMIT_STOP_FLAG", "1"));
		insert("4001");
		// The row should still be waiting with status 0 after this pause.
		Thread.sleep(2500);
		assertEquals("0", row("4001").get("SMS_STATUS"));
		assertEquals(0, count(d2("4001")));

		// The same window with flag 2 expects the waiting row to fail with 0999 rather than keep
		// waiting.
		loadEnv(window("SUBMIT_STOP", 3, 2, "SUBMIT_STOP_FLAG", "2"));
		waitForResult("4001", "9", "0999");

		// From two minutes ahead, over midnight, to two minutes ago: now is outside.
		loadEnv(window("SUBMIT_STOP", 2, -2, "SUBMIT_STOP_FLAG", "1"));
		insert("4002");
		waitForLine(d2("4002"));
	}

	@Test
	public void j05_rowsOverTheGatewaysTpsAreSentAgain() throws Exception {
		String tpsOver = Pattern.quote("send D2 01 ") + "\\d+ CODE=3006 ";
		int before = count(tpsOver);
		// A TPS of 30 with 25 rows released together should draw at least one CODE=3006 answer,
		// and every row must still end with 9/1000, so refused rows are sent again. The finally
		// block restores TPS 10 for later tests.
		gateway().command("C2 0001 30");
		waitFor("TPS 30", () -> DBAgent.getSubmitTps() == 30);
		try {
			String[] ids = new String[25];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = String.valueOf(5001 + i);
			}
			insertTogether(ids);
			waitFor("a TPS over answer", () -> count(tpsOver) > before);
			for (String id : ids) {
				waitForResult(id, "9", "1000");
			}
		} finally {
			gateway().command("C2 0001 10");
			waitFor("TPS 10", () -> DBAgent.getSubmitTps() == 10);
		}
	}

	@Test
	public void j06_aDeliveryReportFinishesTheRow() throws Exception {
		insert("6001");
		waitForLine(Pattern.quote("recv O3 01 ") + "\\d+ " + Pattern.quote("CODE=1000 MSG=success CMP_MSG_ID=6001"));
		waitForResult("6001", "9", "1000");
		Map<String, String> row = row("6001");
		assertEquals("SKT", row.get("TELCO_ID"));
		assertNotNull(row.get("REG_SND_DTTM"));
		assertNotNull(row.get("REG_RCV_DTTM"));
		assertNotNull(row.get("CMP_RCV_DTTM"));
	}

	@Test
	public void j07_controlChangesTheSubmitTps() throws Exception {
		String answered = Pattern.quote("recv C2 01 ") + "\\d+ CODE=1000 ";
		int before = count(answered);
		gateway().command("C2 0001 5");
		try {
			// before + 2 because both agent sessions answer the control command.
			waitFor("TPS 5, answered by both sessions", () -> DBAgent.getSubmitTps() == 5 && count(answered) == before + 2);
		} finally {
			gateway().command("C2 0001 10");
			waitFor("TPS 10", () -> DBAgent.getSubmitTps() == 10);
		}
	}

	@Test
	public void j07b_aHoldMovesSendingToTheOtherSessionUntilReleased() throws Exception {
		// The hold map is keyed by the remote address text of the session.
		String session0 = DBAgent.getInstance().getSessionManager().getAgentSessions().get(0).getRemoteAddress().toString();
		gateway().command("C2 0002 1 0");
		// A hold time later than now means the session is held; the release below waits for 0. get
		// returns a boxed value, so a missing key would throw on unboxing.
		waitFor("session 0 on hold", () -> DBAgent.getInstance().getSendHoldingMap().get(session0) > System.currentTimeMillis());
		insertTogether("7101", "7102");
		// While session 0 is held, both rows must go out on port 19002.
		waitForLine(Pattern.quote("[19002] ") + d2("7101"));
		waitForLine(Pattern.quote("[19002] ") + d2("7102"));

		gateway().command("C2 0002 0 0");
		waitFor("session 0 released", () -> DBAgent.getInstance().getSendHoldingMap().get(session0) == 0);
		insertTogether("7103", "7104");
		// After the release, one row is expected on each session's port.
		waitForLine(Pattern.quote("[19001] ") + d2("7103"));
		waitForLine(Pattern.quote("[19002] ") + d2("7104"));

		String refused = Pattern.quote("recv C2 01 ") + "\\d+ CODE=1005 ";
		int before = count(refused);
		// Command 0009 is expected to be answered with CODE=1005.
		gateway().command("C2 0009 1 0");
		waitFor("an unknown command refused", () -> count(refused) == before + 1);
	}

	@Test
	public void j08_aliveRequestsAreAnsweredAndIdleSessionsSendThem() throws Exception {
		String answered = Pattern.quote("recv P2 01 ") + "\\d+ CODE=1000 ";
		String idle = Pattern.quote("recv P2 00 ") + "\\d+ CODE=1000";
		int answers = count(answered);
		int idles = count(idle);
		gateway().command("P2");
		waitFor("both answers and an idle alive request", () -> count(answered) == answers + 2 && count(idle) > idles);
	}

	@Test
	public void j08b_lowFreeHeapSendsTheAlarmCode() throws Exception {
		String alarm = Pattern.quote("[19001] recv P2 00 ") + "\\d+ CODE=2050";
		int before = count(alarm);
		// Raising HEAPMEM_ALRAM to 100 is expected to make the alive requests on port 19001 carry
		// 2050.
		loadEnv("HEAPMEM_ALRAM", "100");
		waitFor("an alive request with 2050", () -> count(alarm) > before);
	}

	@Test
	public void j09_aSentRowWithoutResultIsSentAgain() throws Exception {
		// 9001 was marked sent two hours ago with no result and must go out again; 9002 was sent
		// just now and must stay at status 1.
		insert("9001", "SMS_STATUS", "1", "CMP_SND_DTTM", now(-2 * 3600000));
		insert("9002", "SMS_STATUS", "1", "CMP_SND_DTTM", now(0));
		waitForLine(d2("9001"));
		assertEquals("1", row("9002").get("SMS_STATUS"));
		// Deleted so that a later resend of 9002 cannot add lines or rows that later tests would
		// see.
		sql("DELETE FROM " + QUEUE + " WHERE CMP_MSG_ID = 9002");
	}

	@Test
	public void j10_finishedRowsMoveToTheMonthsHistory() throws Exception {
		insert("10001", "SMS_STATUS", "9", "RSLT_VAL", "1000", "CMP_SND_DTTM", now(0));
		waitFor("10001 moved", () -> row(QUEUE, "10001") == null && row(histTable(), "10001") != null);
	}

	@Test
	public void j10b_rowsMoveOnlyInsideTheWindowAndDuplicatesLeaveTheQueue() throws Exception {
		// The window runs from two minutes ahead to two minutes ago, so now is outside and the
		// finished row must stay in the queue.
		loadEnv(window("MOVE", 2, -2));
		insert("10101", "SMS_STATUS", "9", "CMP_SND_DTTM", now(0));
		Thread.sleep(2500);
		assertNotNull(row(QUEUE, "10101"));

		// History is created with the queue's layout and already holds a row 10102, so moving the
		// queue's 10102 meets a duplicate.
		sql("CREATE TABLE IF NOT EXISTS " + histTable() + " LIKE " + QUEUE);
		sql("INSERT INTO " + histTable() + " (CMP_MSG_ID, USR_ID, USED_CD, RESERVED_FG, RCV_PHN_ID, SND_MSG) VALUES (?, ?, ?, ?, ?, ?)",
				"10102", AgentFixture.AGENT_ID, "00", "I", "01012345678", "first copy");
		insert("10102", "SMS_STATUS", "9", "CMP_SND_DTTM", now(0), "SND_MSG", "second copy");
		// This window covers now, so both rows leave the queue, and the history keeps its first
		// copy of 10102.
		loadEnv(window("MOVE", 3, 2));
		waitFor("both rows gone from the queue", () -> row(QUEUE, "10101") == null && row(QUEUE, "10102") == null);
		assertNotNull(row(histTable(), "10101"));
		assertEquals("first copy", row(histTable(), "10102").get("SND_MSG"));

		// A copy that the history table refuses for another reason keeps the row in the queue.
		String narrow = "TBL_NARROW_HIST_" + DateUtil.dateToString(new java.util.Date(), "yyyyMM");
		sql("DROP TABLE IF EXISTS " + narrow);
		sql("CREATE TABLE " + narrow + " LIKE " + QUEUE);
		// The default SND_MSG "hello 10103" is 11 characters, too long for VARCHAR(5), so its copy
		// is refused and the row stays in the queue.
		sql("ALTER TABLE " + narrow + " MODIFY SND_MSG VARCHAR(5)");
		loadEnv("DB_TBL_HIST_NAME", "TBL_NARROW_HIST");
		insert("10103", "SMS_STATUS", "9", "CMP_SND_DTTM", now(0));
		Thread.sleep(2500);
		assertNotNull(row(QUEUE, "10103"));
		assertNull(row(narrow, "10103"));
	}

	@Test
	public void j10c_etcColumnsMoveWhenUsed() throws Exception {
		String hist = "TBL_ETC_HIST_" + DateUtil.dateToString(new java.util.Date(), "yyyyMM");
		sql("DROP TABLE IF EXISTS " + hist);
		// The extra columns are added only for this test; the finally block reloads the
		// configuration before dropping them.
		sql("ALTER TABLE " + QUEUE + " ADD (ETC_CHAR_1 VARCHAR(100), ETC_CHAR_2 VARCHAR(100), ETC_CHAR_3 VARCHAR(100),"
				+ " ETC_CHAR_4 VARCHAR(100), ETC_INT_5 INTEGER, ETC_INT_6 INTEGER)");
		try {
			loadEnv("ETC_COLUMN_USE", "TRUE", "DB_TBL_HIST_NAME", "TBL_ETC_HIST");
			insert("10201", "SMS_STATUS", "9", "CMP_SND_DTTM", now(0), "ETC_CHAR_1", "etc one", "ETC_INT_5", "5");
			waitFor("10201 moved", () -> row(hist, "10201") != null);
			assertEquals("etc one", row(hist, "10201").get("ETC_CHAR_1"));
			assertEquals("5", row(hist, "10201").get("ETC_INT_5"));
		} finally {
			loadEnv();
			sql("ALTER TABLE " + QUEUE + " DROP ETC_CHAR_1, DROP ETC_CHAR_2, DROP ETC_CHAR_3, DROP ETC_CHAR_4,"
					+ " DROP ETC_INT_5, DROP ETC_INT_6");
		}
	}

	@Test
	public void j11_aDatabaseOutageRaisesAndClearsTheAlarm() throws Exception {
		String down = Pattern.quote("[19001] recv P2 00 ") + "\\d+ CODE=2051";
		String up = Pattern.quote("[19001] recv P2 00 ") + "\\d+ CODE=2052";
		int downs = count(down);
		int ups = count(up);
		// Renaming the queue makes the agent's queries fail; the finally block renames it back
		// even if the alarm never arrives.
		sql("RENAME TABLE " + QUEUE + " TO TBL_SUBMIT_QUEUE_OFF");
		try {
			waitFor("the outage alarm", () -> count(down) > downs);
		} finally {
			sql("RENAME TABLE TBL_SUBMIT_QUEUE_OFF TO " + QUEUE);
		}
		waitFor("the recovery alarm", () -> count(up) > ups);
		insert("11001");
		waitForLine(d2("11001"));
	}

	@Test
	public void j12_aStalledSubmitRunIsReplaced() throws Exception {
		loadEnv("SUBMIT_THREAD_TIMEOVER", "2000");
		Connection lock = AgentFixture.db().getConnection();
		try {
			// A WRITE lock blocks reads from other connections, while this connection can still
			// insert into the table before unlocking.
			lock.createStatement().execute("LOCK TABLES " + QUEUE + " WRITE");
			// The stalled run's select, then the watchdog's fresh one, wait for the lock.
			waitFor("two submit selects waiting", () -> waitingSubmitSelects() >= 2);
			PreparedStatement ps = lock.prepareStatement("INSERT INTO " + QUEUE
					+ " (CMP_MSG_ID, USR_ID, USED_CD, RESERVED_FG, RESERVED_DTTM, RCV_PHN_ID, SMS_STATUS) VALUES (?, ?, '00', 'I', ?, '01012345678', '0')");
			ps.setString(1, "12001");
			ps.setString(2, AgentFixture.AGENT_ID);
			ps.setString(3, now(0));
			ps.executeUpdate();
			lock.createStatement().execute("UNLOCK TABLES");
		} finally {
			lock.close();
		}
		// The watchdog's replacement timers are recognised by their thread names.
		waitFor("the new timers", () -> {
			List<String> names = new ArrayList<String>();
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				names.add(thread.getName());
			}
			return names.containsAll(Arrays.asList("new_submitTimer", "new_moveTimer", "new_reSubmitTimer"));
		});
		waitForLine(d2("12001"));
	}

	private static int waitingSubmitSelects() throws Exception {
		Connection conn = AgentFixture.db().getConnection();
		try {
			// Counts statements that contain RESERVED_FG = 'I' and whose state mentions a lock;
			// the quotes are doubled inside the SQL literal.
			ResultSet rs = conn.createStatement().executeQuery("SELECT COUNT(*) FROM information_schema.PROCESSLIST"
					+ " WHERE INFO LIKE '%RESERVED_FG = ''I''%' AND STATE LIKE '%lock%'");
			rs.next();
			return rs.getInt(1);
		} finally {
			conn.close();
		}
	}
}
