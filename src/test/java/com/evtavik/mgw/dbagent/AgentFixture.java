package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.gateway.GatewayStandIn;
import com.uangel.platform.common.Env;
import com.uangel.platform.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * What the tests run against: the MariaDB with the queue table made from the shipped schema, the
 * gateway stand-in on the ports of the test DBAgent.conf, and DBAgent.main, started once.
 */
public class AgentFixture {
	/**
	 * Default USR_ID written by insert.
	 */
	public static final String AGENT_ID = "DBAGENT01";
	public static final String QUEUE = "TBL_SUBMIT_QUEUE";

	/**
	 * Built once by db() and reused by every helper; connections taken from it are closed after
	 * each call, which returns them to the pool.
	 */
	private static BasicDataSource dataSource;
	/**
	 * Filled through an autoflushing PrintStream, so gatewayLog sees each line as soon as it is
	 * printed.
	 */
	private static ByteArrayOutputStream gatewayOut = new ByteArrayOutputStream();
	private static GatewayStandIn gateway;

	/**
	 * synchronized, so two threads calling db() for the first time still create only one pool.
	 */
	public static synchronized DataSource db() {
		if (dataSource == null) {
			dataSource = new BasicDataSource();
			dataSource.setUrl("jdbc:mysql://127.0.0.1:3306/test");
			dataSource.setUsername("root");
			dataSource.setPassword("");
		}
		return dataSource;
	}

	public static int sql(String sql, Object... params) throws SQLException {
		Connection conn = db().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			// JDBC parameters are 1-based, so params[0] binds to the first "?".
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			return ps.executeUpdate();
		} finally {
			conn.close();
		}
	}

	public static void loadSchema() throws Exception {
		// The whole schema file is sent as a single statement, with its path resolved against the
		// working directory.
		sql(new String(Files.readAllBytes(Paths.get("src/main/resources/TBL_SUBMIT_QUEUE.sql")), "UTF-8"));
	}

	public static String now(long offsetMillis) {
		// The offset shifts the clock before formatting, so now(-3600000) gives the fourteen-digit
		// time one hour ago.
		return DateUtil.dateToString(new Date(System.currentTimeMillis() + offsetMillis), "yyyyMMddHHmmss");
	}

	public static String histTable() {
		// Appends the six-digit year and month of the current moment to the history prefix.
		return "TBL_MSG_HIST_" + DateUtil.dateToString(new Date(), "yyyyMM");
	}

	/**
	 * A waiting immediate SMS row of the agent; pairs of column and value replace the defaults.
	 */
	public static void insert(String id, String... columnValues) throws SQLException {
		// LinkedHashMap keeps the column names and values in the same order for the INSERT;
		// overriding a default keeps that column in its original place.
		Map<String, String> columns = new LinkedHashMap<String, String>();
		columns.put("CMP_MSG_ID", id);
		columns.put("USR_ID", AGENT_ID);
		columns.put("USED_CD", "00");
		columns.put("RESERVED_FG", "I");
		columns.put("RESERVED_DTTM", now(0));
		columns.put("RCV_PHN_ID", "01012345678");
		columns.put("SND_PHN_ID", "0212345678");
		columns.put("SND_MSG", "hello " + id);
		columns.put("SMS_STATUS", "0");
		// Arguments are read as name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < columnValues.length; i += 2) {
			columns.put(columnValues[i], columnValues[i + 1]);
		}
		// Builds one "?" per column, so the nine defaults give nine marks and each new column name
		// adds another.
		StringBuilder marks = new StringBuilder("?");
		for (int i = 1; i < columns.size(); i++) {
			marks.append(", ?");
		}
		sql("INSERT INTO " + QUEUE + " (" + String.join(", ", columns.keySet()) + ") VALUES (" + marks + ")",
				columns.values().toArray());
	}

	/**
	 * The row with this id in the queue or, once moved, in this month's history table.
	 */
	public static Map<String, String> row(String id) throws SQLException {
		// Checks the queue first, so a row present in both tables is reported from the queue; the
		// result is null if neither table has it.
		Map<String, String> row = row(QUEUE, id);
		return row != null ? row : row(histTable(), id);
	}

	public static Map<String, String> row(String table, String id) throws SQLException {
		Connection conn = db().getConnection();
		try {
			// Returns null for a table that does not exist yet, so asking for this month's history
			// before any move does not throw.
			ResultSet rs = conn.getMetaData().getTables(null, null, table, null);
			if (!rs.next()) {
				return null;
			}
			PreparedStatement ps = conn.prepareStatement("SELECT * FROM " + table + " WHERE CMP_MSG_ID = ?");
			ps.setString(1, id);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			Map<String, String> row = new HashMap<String, String>();
			ResultSetMetaData meta = rs.getMetaData();
			// Values are read with getString, so SQL NULL comes back as a null map value and
			// numbers come back as text.
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				row.put(meta.getColumnName(i), rs.getString(i));
			}
			// Records which table answered, because row(id) may find the row in either one.
			row.put("TABLE", table);
			return row;
		} finally {
			conn.close();
		}
	}

	/**
	 * Loads the test DBAgent.conf into Env again, with pairs of key and value changed (a null value
	 * leaves the key out).
	 */
	public static void loadEnv(String... keyValues) throws Exception {
		// Each call writes a new temp file, which is deleted when the JVM exits.
		File file = File.createTempFile("DBAgent", ".conf");
		file.deleteOnExit();
		writeConf(file, keyValues);
		Env.load(file.getPath());
	}

	public static void writeConf(File file, String... keyValues) throws Exception {
		Properties conf = new Properties();
		// Always starts from the classpath copy, so changes made by earlier calls are not carried
		// over and a call with no pairs restores the defaults.
		conf.load(AgentFixture.class.getResourceAsStream("/DBAgent.conf"));
		for (int i = 0; i < keyValues.length; i += 2) {
			// A null value removes the key instead of storing it; an odd count of arguments throws
			// on the last key.
			if (keyValues[i + 1] == null) {
				conf.remove(keyValues[i]);
			} else {
				conf.setProperty(keyValues[i], keyValues[i + 1]);
			}
		}
		OutputStream out = new FileOutputStream(file);
		try {
			conf.store(out, null);
		} finally {
			out.close();
		}
	}

	public static synchronized void startAgent() throws Exception {
		// A non-null gateway marks the agent as already started, so calls after the first return
		// at once.
		if (gateway != null) {
			return;
		}
		// Tables are rebuilt before the agent starts, so its first select sees an empty queue and
		// no leftover history.
		sql("DROP TABLE IF EXISTS " + QUEUE);
		loadSchema();
		sql("DROP TABLE IF EXISTS " + histTable());
		gateway = new GatewayStandIn(19000, new int[] { 19001, 19002 }, "dbagent", "dbagent01", 10,
				new PrintStream(gatewayOut, true));
		gateway.start();
		Thread agent = new Thread(() -> DBAgent.main(new String[0]), "DBAgent.main");
		// A daemon thread, so the never-ending main does not keep the test JVM alive.
		agent.setDaemon(true);
		agent.start();
		// Both conditions are needed: a non-null select list shows the first queue select has run,
		// and two sessions show that both logins completed.
		waitFor("the agent's two sessions and first select", () -> DBAgent.getInstance().getSelectList() != null
				&& DBAgent.getInstance().getSessionManager().getAgentSessionCount() == 2);
	}

	public static GatewayStandIn gateway() {
		return gateway;
	}

	public static String gatewayLog() {
		return gatewayOut.toString();
	}

	/**
	 * How many lines of the gateway stand-in's output match.
	 */
	public static int count(String regex) {
		return count(gatewayLog(), regex);
	}

	public static int count(String text, String regex) {
		// MULTILINE lets ^ and $ match at each line; every match found is counted, so one line
		// that matches twice counts twice.
		Matcher m = Pattern.compile(regex, Pattern.MULTILINE).matcher(text);
		int count = 0;
		while (m.find()) {
			count++;
		}
		return count;
	}

	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 100 ms for up to 20 seconds; an exception thrown by the condition ends the
		// wait at once.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}
}
