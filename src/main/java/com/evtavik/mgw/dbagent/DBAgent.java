/*
 * Runs a polling agent that reads queued rows from a database and sends them over a MINA TCP
 * client session to a notification server. Startup loads the configuration file and checks a
 * direct JDBC connection. It then builds a fixed-size DBCP pool and picks a DAO by the exact
 * driver class name. Next it wires codec, logging and executor filters and maps job codes to
 * controllers. Last it starts a submit timer, an optional move timer and an optional resubmit
 * timer, all sharing that DAO. The main thread then loops forever as a watchdog: it rebuilds every
 * timer when the submit task's last scheduled run is too old, and asks the session manager to
 * reconnect. Timer tasks and controllers reach the shared select list, TPS block counter, reselect
 * flag and static maps through the eager singleton.
 */
package com.evtavik.mgw.dbagent;

import com.evtavik.mgw.dbagent.codec.AgentCodecFactory;
import com.evtavik.mgw.dbagent.controller.AliveMsgController;
import com.evtavik.mgw.dbagent.controller.ControlMsgController;
import com.evtavik.mgw.dbagent.controller.JobCodeControllerResolver;
import com.evtavik.mgw.dbagent.controller.ReportMsgController;
import com.evtavik.mgw.dbagent.controller.SubmitMsgController;
import com.evtavik.mgw.dbagent.db.AgentDao;
import com.evtavik.mgw.dbagent.db.AltibaseAgentDao;
import com.evtavik.mgw.dbagent.db.Db2AgentDao;
import com.evtavik.mgw.dbagent.db.MessageVo;
import com.evtavik.mgw.dbagent.db.MsSqlAgentDao;
import com.evtavik.mgw.dbagent.db.MySqlAgentDao;
import com.evtavik.mgw.dbagent.db.OracleAgentDao;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.util.MessageLogginFilter;
import com.uangel.platform.common.Env;
import com.uangel.platform.jdbc.JdbcTemplate;
import com.uangel.platform.log.TraceLog;
import com.uangel.platform.log.decorator.InvokeInfoDecorator;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.Executors;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.LoggerFactory;

public class DBAgent {
	private static final String CONF_FILE_NAME = "DBAgent.conf";

	/**
	 * Created eagerly when the class loads; main calls start on it, and other classes reach the
	 * shared state through getInstance.
	 */
	private static DBAgent instance = new DBAgent();

	private BasicDataSource dataSource;
	private JdbcTemplate jdbcTemplate;
	private AgentDao agentDao;
	/**
	 * Static so it can be read without the instance. start overwrites it from SUBMIT_TPS, keeping
	 * 10 when the key is absent, and setSubmitTps can change it while running.
	 */
	private static int submitTps = 10;	// 10 tps 기본값
	private NioSocketConnector ioConnector;
	private SessionManager sessionManager;
	private static boolean isOldAgent = false;			// 구 프로토콜 지원 여부
	/**
	 * Holds the latest batch from doSelect; each call replaces the whole list rather than
	 * appending to it.
	 */
	private List<MessageVo> selectList;
	/**
	 * Reset to 0 whenever the watchdog rebuilds the submit timer, so a new task does not inherit
	 * the stalled task's position.
	 */
	private int tpsBlockSeq = 0;
	private Timer submitTimer;
	private Timer moveTimer;
	private Timer reSubmitTimer;
	private SubmitTask submitTask;
	private MoveTask moveTask;
	private ReSubmitTask reSubmitTask;	
	private int clientType;	
	private String validationQuery;
	private boolean isReSelect = false;
	private static boolean isFirstConnectionTry = true;
	/**
	 * Holds the uppercased TABLE_MOVE_ENABLE value. start and periodicCheck compare it to "TRUE"
	 * in the same way, so the watchdog only cancels a move timer that start actually created.
	 */
	private String isTableMove;
	private int dbType;
	/**
	 * Both maps are static and their getters return the same HashMap objects, so every caller
	 * reads and changes one shared map.
	 */
	private static HashMap<Object, Integer> tableMap = new HashMap<Object, Integer>();
	private static HashMap<String, Long> sendHoldingMap = new HashMap<String, Long>();
	private static boolean isReconnect = false;

	private DBAgent() {
	}

	public static boolean getIsReconnect() {
		return isReconnect;
	}
	
	public static void setIsReconnect(boolean isReconnect) {
		DBAgent.isReconnect = isReconnect;
	}
	
	public static boolean getIsFirstConnectionTry() {
		return isFirstConnectionTry;
	}
	
	public static void setIsFirstConnectionTry(boolean isFirstConnectionTry) {
		DBAgent.isFirstConnectionTry = isFirstConnectionTry;
	}
	
	public boolean getReSelect() {
		return isReSelect;
	}

	public void setReSelect(boolean isReSelect) {
		this.isReSelect = isReSelect;
	}

	public int getTpsBlockSeq() {
		return tpsBlockSeq;
	}

	public void setTpsBlockSeq(int tpsBlockSeq) {
		this.tpsBlockSeq = tpsBlockSeq;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public HashMap<Object, Integer> getTableMap() {
		return tableMap;
	}
	
	public HashMap<String, Long> getSendHoldingMap() {
		return sendHoldingMap;
	}
	
	/**
	 * Reads AGENT_ID and SELECT_COUNT (default 1000) on every call, fetches up to that many rows,
	 * and replaces selectList with them.
	 */
	public void doSelect(AgentDao submitDao){
		String agentId = Env.getValue("AGENT_ID");
		int selectCount = Env.getInt("SELECT_COUNT",1000);
		setSelectList(submitDao.selectSubmitList(agentId, selectCount));
		TraceLog.info("Select submit size [%d]", getSelectList().size());
	}
	
	/**
	 * Fetches at most one row as a probe, so a wrong table or hint index name ends the process
	 * with status 1 before any timer starts.
	 */
	public void checkSelect(AgentDao agentDao) {
		String agentId = Env.getValue("AGENT_ID");

		try {
			agentDao.selectSubmitList(agentId, 1);
		} catch (Exception e) {
			TraceLog.printStackTrace(e);
			TraceLog.error("HINT_INDEX_NAME, DB_TBL_NAME이 올바른지  확인 하십시오.");
			TraceLog.info("DBAgent가 종료되었습니다.");
			System.exit(1);
		}
		TraceLog.info("Select OK!");
	}
	
	public List<MessageVo> getSelectList() {
		return selectList;
	}

	public void setSelectList(List<MessageVo> selectList) {
		this.selectList = selectList;
	}

	public static DBAgent getInstance() {
		return instance;
	}

	/**
	 * The order of steps matters. Configuration must load before anything reads Env. initDb must
	 * finish before the report and submit controllers are built, because they take agentDao. The
	 * session is set up before the first select and before the timers, because SubmitTask takes
	 * sessionManager. periodicCheck never returns, so the main thread stays inside it.
	 */
	private void start() {
		TraceLog.openLogger(DBAgent.class, new InvokeInfoDecorator());

		TraceLog.info("=========== Start DBAgent ==============");

		loadConfig();

		String clientVersion = AgentCode.AGENT_VERSION_3;
		if (clientVersion.equals(AgentCode.AGENT_VERSION_1)) {
			isOldAgent = true;
			TraceLog.warn("DBAgent is old version [%s]", clientVersion);
		}

		// DB 설정
		initDb();

		TraceLog.debug("initDb Complete!");

		String notiServerIp = null;
		int notiServerPort = 0;
		int sessionIdleSec = 0;
		int connectionTimeout = 0;

		TraceLog.debug("NOTI_SERVER_IP[%s]", Env.getValue("NOTI_SERVER_IP"));
		TraceLog.debug("NOTI_SERVER_PORT[%d]", Env.getInt("NOTI_SERVER_PORT"));

		// MGW 접속 정보 설정
		notiServerIp = Env.getValue("NOTI_SERVER_IP");
		notiServerPort = Env.getInt("NOTI_SERVER_PORT");
		sessionIdleSec = Env.getInt("SESSION_IDLE_SECONDS", 30);
		connectionTimeout = Env.getInt("CONNECTION_TIMEOUT", 10000);
		clientType = Env.getInt("CLIENT_TYPE", 0);

		// Falls back to the current static value, which is 10 unless setSubmitTps has already been
		// called.
		submitTps = Env.getInt("SUBMIT_TPS", submitTps);

		ProtocolCodecFilter codecFilter = new ProtocolCodecFilter(new AgentCodecFactory());
		ExecutorFilter executorFilter = new ExecutorFilter(Executors.newCachedThreadPool());
		MessageLogginFilter packetLogFilter = new MessageLogginFilter();
		packetLogFilter.setMessageSentLevel(LogLevel.DEBUG);
		packetLogFilter.setMessageReceivedLevel(LogLevel.DEBUG);
		packetLogFilter.setLogger(LoggerFactory.getLogger(DBAgent.class));

		JobCodeControllerResolver controllerResolver = new JobCodeControllerResolver();
		controllerResolver.setController(AgentMessage.JOB_ALIVE, new AliveMsgController());
		controllerResolver.setController(AgentMessage.JOB_CONTROL, new ControlMsgController());
		controllerResolver.setController(AgentMessage.JOB_REPORT, new ReportMsgController(agentDao));
		controllerResolver.setController(AgentMessage.JOB_SUBMIT, new SubmitMsgController(agentDao));

		ioConnector = new NioSocketConnector();
		// Sessions become idle after sessionIdleSec seconds with no reads and no writes (default
		// 30).
		ioConnector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, sessionIdleSec);
		// In MINA, incoming data passes through the filters in the order they are added. The log
		// filter therefore sees undecoded data, the codec turns it into messages, and the executor
		// filter runs the handler on a cached thread pool instead of the I/O thread.
		ioConnector.getFilterChain().addLast("packetLogFilter", packetLogFilter);
		ioConnector.getFilterChain().addLast("codecFilter", codecFilter);
		ioConnector.getFilterChain().addLast("executorFilter", executorFilter);
		ioConnector.setHandler(new AgentIoHandler(controllerResolver));
		ioConnector.setConnectTimeoutMillis(connectionTimeout);
		ioConnector.getSessionConfig().setTcpNoDelay(true);
		sessionManager = new SessionManager(ioConnector, new InetSocketAddress(notiServerIp, notiServerPort));

		sessionManager.initSession();
		isTableMove = Env.getValue("TABLE_MOVE_ENABLE").toUpperCase();
		
		checkSelect(agentDao);
		doSelect(agentDao);
		// DB 폴링 서브밋 타이머 생성
		submitTimer = new Timer("submitTimer");
		submitTask = new SubmitTask(agentDao, sessionManager, clientType);
		// The first run starts immediately. Timer.schedule uses fixed delay, so each next run
		// comes SUBMIT_PERIOD ms (default 1000) after the previous run's scheduled time.
		submitTimer.schedule(submitTask, new Date(), Env.getInt("SUBMIT_PERIOD", 1000));

		// 성공/실패 전송큐 인서트후 DB 폴링 서브밋 타이머 생성
		if(isTableMove.equals("TRUE")){
			moveTimer = new Timer("moveTimer");
			moveTask = new MoveTask(agentDao);
			moveTimer.schedule(moveTask, new Date(), Env.getInt("SUBMIT_PERIOD", 1000));
		}
		
		// 재전송 타이머 생성
		// SUBMIT_RETRY 값이 false 또는 0이면 재전송 하지 않기 때문에 SUBMIT_RETRY 값이 true 인 경우에만 생성
		if(Env.getValue("SUBMIT_RETRY","TRUE").toUpperCase().equals("TRUE")){
			reSubmitTimer = new Timer("reSubmitTimer");
			reSubmitTask = new ReSubmitTask(agentDao);
			// Runs every SUBMIT_ACK_CHECK_INTERVAL ms, 60000 by default.
			reSubmitTimer.schedule(reSubmitTask, new Date(), Env.getInt("SUBMIT_ACK_CHECK_INTERVAL", 60000));
		}
		
		periodicCheck();

	}
		
	/**
	 * Watchdog loop. scheduledExecutionTime gives the scheduled time of the task's most recent
	 * run. While runs keep completing, diff stays near one period. When a run hangs, diff keeps
	 * growing. Example: the last run was scheduled at 100000 and now is 116000, so diff is 16000,
	 * which exceeds the default 15000 and triggers a rebuild.
	 */
	private void periodicCheck() {
		while (true) {

			try {
				long executeTime = submitTask.scheduledExecutionTime(); //java.util.Timer 지원 기능
				long now = new Date().getTime();

				long diff = now - executeTime;
				TraceLog.info("Submit Thread Excutetime:%s, now:%s, diff:%s",Long.toString(executeTime), Long.toString(now), Long.toString(diff));
					
				if(diff > Env.getInt("SUBMIT_THREAD_TIMEOVER",15000)){
							// A cancelled TimerTask or Timer cannot be scheduled again, which is
							// why every branch below creates fresh objects instead of rescheduling
							// the old ones.
							submitTask.cancel();		// cancel current task
							submitTimer.cancel();		// its thread ends once a stalled run returns
							TraceLog.info("Submit Thread Time over and Cancel Thread : %s", submitTask.toString());

							// Clears the reselect flag and TPS counter and loads a fresh batch, so
							// the replacement task starts from the current table contents.
							getInstance().setReSelect(false);
							getInstance().setTpsBlockSeq(0);

							getInstance().doSelect(agentDao);
							
							submitTimer = new Timer("new_submitTimer");
							submitTask = new SubmitTask(agentDao, sessionManager, clientType);
							submitTimer.schedule(submitTask, new Date(), Env.getInt("SUBMIT_PERIOD", 1000));

							TraceLog.info("Start New Submit Thread : %s", submitTask.toString());
							
							// The move and resubmit timers are rebuilt as well, using the same
							// config checks as start, so only timers that exist are cancelled.
							if(isTableMove.equals("TRUE")){
								moveTask.cancel();		// cancel current task							
								moveTimer.cancel();
								TraceLog.info("Move Thread Time over and Cancel Thread : %s", moveTask.toString());
								moveTimer = new Timer("new_moveTimer");
								moveTask = new MoveTask(agentDao);
								moveTimer.schedule(moveTask, new Date(), Env.getInt("SUBMIT_PERIOD", 1000));
								TraceLog.info("Start New Move Thread : %s", moveTask.toString());
								
							}
							
							// SUBMIT_RETRY 값이 false 또는 0일 경우엔 셋업되지 않았기에  SUBMIT_RETRY 값이 true 인 경우에만 갱신
							if(Env.getValue("SUBMIT_RETRY","TRUE").toUpperCase().equals("TRUE")){

								reSubmitTask.cancel();		// cancel current task
								reSubmitTimer.cancel();
								TraceLog.info("ReSubmit Thread Time over and Cancel Thread : %s", reSubmitTask.toString());
								
								reSubmitTimer = new Timer("new_reSubmitTimer");
								reSubmitTask = new ReSubmitTask(agentDao);
								reSubmitTimer.schedule(reSubmitTask, new Date(), Env.getInt("SUBMIT_ACK_CHECK_INTERVAL", 60000));
								TraceLog.info("Start New ReSubmit Thread : %s", reSubmitTask.toString());
								
							}
			
				}

				// Runs on every pass whether or not a rebuild happened. Any exception is logged
				// and the loop keeps going; because the exception skips the sleep, the next pass
				// starts at once.
				sessionManager.checkAndConnect();
				Thread.sleep(Env.getLong("CHECK_PERIOD", 5000L));

			} catch (Exception e) {
				TraceLog.printStackTrace(e);
			}
		}
	}

	/**
	 * Finds DBAgent.conf on the context class loader and loads it from the resource URL's file
	 * path. It then logs every key with its value. An IOException becomes an
	 * IllegalStateException, which ends start.
	 */
	private void loadConfig() {
		try {
			ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
			String confFilePath = classLoader.getResource(CONF_FILE_NAME).getFile();

			TraceLog.info("Config file path [%s]", confFilePath);

			Env.load(confFilePath);

			Set<String> configNames = Env.getConfNames();
			TraceLog.info("================= DBAgent Configuration =================");
			for (String confName : configNames) {
				TraceLog.info("%-20s : %s", confName, Env.getValue(confName));
			}
			TraceLog.info("%-20s : %s", "PROTOCOL_VERSION", AgentCode.PROTOCOL_VERSION);
			TraceLog.info("%-20s : %s", "CLIENT_VERSION", AgentCode.AGENT_VERSION_3);
			TraceLog.info("=========================================================");
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException("Load Config File Error", e);
		}

	}

	/**
	 * Opens a single direct connection only to fail fast. A missing driver class or a failed
	 * connection ends the process with status 1. The connection is closed in finally and never
	 * reused; the pool is built afterwards.
	 */
	private void checkDBValidation(String jdbcDriverClass, String dbUrl, String dbUserId, String dbPasswd) {
		Connection conn = null;
	      
	      try {
	    	  Class.forName(jdbcDriverClass);
	    	  conn = DriverManager.getConnection(dbUrl, dbUserId, dbPasswd);
	         
	      } catch(ClassNotFoundException se) {
	    	  TraceLog.printStackTrace(se);
	    	  TraceLog.error("Check your DB Configuration : DBAgent.conf(DB_DRIVER_CLASS)");
	    	  TraceLog.info("DBAgent가 종료되었습니다.");
	    	  System.exit(1);
	      }catch(SQLException e) {
	    	  TraceLog.printStackTrace(e);
	    	  TraceLog.error("Check your DB Configuration : DBAgent.conf(DB_URL, DB_USER_ID, DB_PASSWD) or DB Status");
	    	  TraceLog.info("DBAgent가 종료되었습니다.");
	    	  System.exit(1);
	      }finally{
	    	  try {
	    		  conn.close();
	    	  } catch (SQLException e) {
	    		  e.printStackTrace();
	    	  }
	      }
	}
	
	/**
	 * Checks connectivity, sets the validation query, then builds the pool and the DAO, in that
	 * order. The initial size and the maximum active count both come from DB_POOL_SIZE (default
	 * 8), so the pool opens all its connections up front and never grows.
	 */
	private void initDb() {

		String jdbcDriverClass = Env.getValue("DB_DRIVER_CLASS");
		String dbUrl = Env.getValue("DB_URL");
		String dbUserId = Env.getValue("DB_USER_ID");
		String dbPasswd = Env.getValue("DB_PASSWORD");
		String submitTableName = Env.getValue("DB_TBL_NAME", "TBL_SUBMIT_QUEUE");
		int agentClientType = Env.getInt("CLIENT_TYPE", 0);
		String machineId = Env.getValue("MACHINE_ID", "");
		int dbPoolSize = Env.getInt("DB_POOL_SIZE", 8);
		
		/* Oracle의 경우 PK 등의 인덱스 중 2개 이상의 테이블 중 하나의 적합한 인덱스를 Hint로 등록한다 */
		String hintIndexName = Env.getValue("HINT_INDEX_NAME", "");

		/* DB Connection이 체크가 가능한지 여부를 판단 */
		checkDBValidation(jdbcDriverClass, dbUrl, dbUserId, dbPasswd);
		
		/* DBValidation Query setting */
		setDBValidationQuery(jdbcDriverClass);
		
		/* validationQuery 수행 시간 설정 */
		int validationQueryTimeout = Env.getInt("DB_VALIDATION_QUERY_TIMEOUT", 1000);
		
		// Any value other than a case-insensitive "true" turns off connection validation.
		boolean isValidateConnection = Env.getValue("DB_CONNECTION_VALIDATE", "true").equalsIgnoreCase("true");
		
		dataSource = new BasicDataSource();
		dataSource.setDriverClassName(jdbcDriverClass);
		dataSource.setUrl(dbUrl);
		dataSource.setUsername(dbUserId);
		dataSource.setPassword(dbPasswd);
		dataSource.setInitialSize(dbPoolSize);
		dataSource.setMaxActive(dbPoolSize);

		//datasource 옵션 : DB에러 발생 시 유효성 체크 추가
		if(isValidateConnection && validationQuery != null){
			dataSource.setValidationQuery(validationQuery);
			dataSource.setValidationQueryTimeout(validationQueryTimeout);
			dataSource.setTestOnBorrow(isValidateConnection);
			dataSource.setTestWhileIdle(true);
		}
		
		jdbcTemplate = new JdbcTemplate(dataSource);

		/*
		 * 드라이버 클래스에 맞는 DAO를 선택한다.
		 * (oracle) see com.evtavik.mgw.dbagent.db.OracleAgentDao
		 * (mysql) see com.evtavik.mgw.dbagent.db.MySqlAgentDao
		 * (mssql == ms-sql) see com.evtavik.mgw.dbagent.db.MsSqlAgentDao
		 * (db2) see com.evtavik.mgw.dbagent.db.Db2AgentDao
		 * (altibase) see com.evtavik.mgw.dbagent.db.AltibaseAgentDao
		 */
		if (jdbcDriverClass.equals("oracle.jdbc.driver.OracleDriver")) {
			// Matches exact driver class names only: each supported name picks its DAO and dbType
			// and sets validationQuery again, to the same value setDBValidationQuery already
			// chose.
			agentDao = new OracleAgentDao(jdbcTemplate, submitTableName, agentClientType, machineId, isOldAgent, hintIndexName);
			validationQuery = "select 1 from dual";
			this.setDbType(AgentCode.ORACLE);
		} else if (jdbcDriverClass.equals("com.mysql.jdbc.Driver")) {
			agentDao = new MySqlAgentDao(jdbcTemplate, submitTableName, agentClientType, machineId, isOldAgent, hintIndexName);
			validationQuery = "select 1";
			this.setDbType(AgentCode.MYSQL);
		} else if (jdbcDriverClass.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
			agentDao = new MsSqlAgentDao(jdbcTemplate, submitTableName, agentClientType, machineId, isOldAgent, hintIndexName);
			validationQuery = "select 1";
			this.setDbType(AgentCode.MSSQL);
		} else if (jdbcDriverClass.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
			// Two different driver class names lead to the same DAO and dbType.
			agentDao = new MsSqlAgentDao(jdbcTemplate, submitTableName, agentClientType, machineId, isOldAgent, hintIndexName);
			validationQuery = "select 1";
			this.setDbType(AgentCode.MSSQL);
		} else if (jdbcDriverClass.equals("com.ibm.db2.jcc.DB2Driver")) {
			agentDao = new Db2AgentDao(jdbcTemplate, submitTableName, agentClientType, machineId, isOldAgent, hintIndexName);
			validationQuery = "select 1 from SYSIBM.SYSDUMMY1";
			this.setDbType(AgentCode.DB2);
		} else if (jdbcDriverClass.equals("Altibase.jdbc.driver.AltibaseDriver")) {
			agentDao = new AltibaseAgentDao(jdbcTemplate, submitTableName, agentClientType, machineId, isOldAgent, hintIndexName);
			validationQuery = "select 1 from dual";
			this.setDbType(AgentCode.ALTIBASE);
		} else {
			// setDBValidationQuery accepts the same names, so any unsupported name has already
			// thrown there before this point.
			throw new IllegalStateException(String.format("Not supported database! [DriverName:%s]", jdbcDriverClass));
		}
	}

	public BasicDataSource getDataSource() {
		return dataSource;
	}

	public JdbcTemplate getJdbcTemplate() {
		return jdbcTemplate;
	}

	/**
	 * Returns the single DAO that the submit, report, move and resubmit paths all share.
	 */
	public AgentDao getSubmitDao() {
		return agentDao;
	}

	public SessionManager getSessionManager() {
		return sessionManager;
	}

	public static int getSubmitTps() {
		return submitTps;
	}

	public static boolean isOldAgent() {
		return isOldAgent;
	}

	/**
	 * Changes the static rate that getSubmitTps returns to every reader and logs the new value.
	 */
	public static void setSubmitTps(int submitTps) {
		DBAgent.submitTps = submitTps;
		TraceLog.info("=================== Modify Submit TPS [%d] ===================", submitTps);
	}

	/**
	 * Ignores args; all settings come from DBAgent.conf.
	 */
	public static void main(String[] args) {
		instance.start();
	}

	/**
	 * Has to run before initDb configures the pool, because the pool's validation settings are
	 * only applied when validationQuery is non-null.
	 */
	private void setDBValidationQuery(String jdbcDriverClass) {
		if (jdbcDriverClass.equals("oracle.jdbc.driver.OracleDriver")) {
			validationQuery = "select 1 from dual";
		} else if (jdbcDriverClass.equals("com.mysql.jdbc.Driver")) {
			validationQuery = "select 1";
		} else if (jdbcDriverClass.equals("com.microsoft.jdbc.sqlserver.SQLServerDriver")) {
			validationQuery = "select 1";
		} else if (jdbcDriverClass.equals("com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
			validationQuery = "select 1";
		} else if (jdbcDriverClass.equals("com.ibm.db2.jcc.DB2Driver")) {
			validationQuery = "select 1 from SYSIBM.SYSDUMMY1";
		} else if (jdbcDriverClass.equals("Altibase.jdbc.driver.AltibaseDriver")) {
			validationQuery = "select 1 from dual";
		} else {
			throw new IllegalStateException(String.format("Not supported database! [DriverName:%s]", jdbcDriverClass));
		}
	}

	
}
