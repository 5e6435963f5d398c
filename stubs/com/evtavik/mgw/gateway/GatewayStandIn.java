/*
 * Stand-in for the message gateway (its noti server and its agent servers), which cannot be had
 * here. It plays the gateway's side of the protocol with the project's own codec and message
 * bodies: S1 on the noti port, A2, D2 and P2 on the agent ports, an O3 report for every accepted
 * submit, and the C2 and P2 requests typed on its standard input. It delivers no message to any
 * phone and keeps nothing. Every message it receives or sends is written as one line.
 *
 * Arguments, all optional: noti port, agent ports (comma separated), user id, password, TPS.
 */
package com.evtavik.mgw.gateway;

import com.evtavik.mgw.dbagent.AgentCode;
import com.evtavik.mgw.dbagent.codec.AgentCodecFactory;
import com.evtavik.mgw.dbagent.message.AgentMessage;
import com.evtavik.mgw.dbagent.message.AliveRequestBody;
import com.evtavik.mgw.dbagent.message.AliveResponseBody;
import com.evtavik.mgw.dbagent.message.AuthRequestBody;
import com.evtavik.mgw.dbagent.message.AuthResponseBody;
import com.evtavik.mgw.dbagent.message.ControlRequestBody;
import com.evtavik.mgw.dbagent.message.ControlResponseBody;
import com.evtavik.mgw.dbagent.message.ReportRequestBody;
import com.evtavik.mgw.dbagent.message.ReportResponseBody;
import com.evtavik.mgw.dbagent.message.ServerListRequestBody;
import com.evtavik.mgw.dbagent.message.ServerListResponsebody;
import com.evtavik.mgw.dbagent.message.SubmitRequestBody;
import com.evtavik.mgw.dbagent.message.SubmitResponseBody;
import com.evtavik.mgw.dbagent.util.MessageUtil;
import com.uangel.platform.util.DateUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class GatewayStandIn extends IoHandlerAdapter {
	private static final String ATTR_AGENT_ID = "agentId";
	private static final String TELCO_ID = "SKT";

	private int notiPort;
	private int[] agentPorts;
	private String userId;
	/** The password as the agent sends it: base64 of its MD5. */
	private String password;
	private int tps;
	private PrintStream out;
	private List<NioSocketAcceptor> acceptors = new ArrayList<NioSocketAcceptor>();
	private AtomicLong transactionSeq = new AtomicLong();
	private long tpsSecond;
	private int tpsCount;

	public GatewayStandIn(int notiPort, int[] agentPorts, String userId, String password, int tps, PrintStream out)
			throws NoSuchAlgorithmException {
		this.notiPort = notiPort;
		this.agentPorts = agentPorts;
		this.userId = userId;
		this.password = MessageUtil.makeMD5(password);
		this.tps = tps;
		this.out = out;
	}

	public static void main(String[] args) throws Exception {
		String[] ports = (args.length > 1 ? args[1] : "18001,18002").split(",");
		int[] agentPorts = new int[ports.length];
		for (int i = 0; i < ports.length; i++) {
			agentPorts[i] = Integer.parseInt(ports[i].trim());
		}
		GatewayStandIn gateway = new GatewayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18000, agentPorts,
				args.length > 2 ? args[2] : "dbagent", args.length > 3 ? args[3] : "dbagent01",
				args.length > 4 ? Integer.parseInt(args[4]) : 10, System.out);
		gateway.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			gateway.command(line.trim());
		}
	}

	public void start() throws IOException {
		acceptors.add(bind(notiPort));
		for (int port : agentPorts) {
			acceptors.add(bind(port));
		}
		out.printf("Gateway stand-in: noti port %d, agent ports %s%n", notiPort, Arrays.toString(agentPorts));
	}

	private NioSocketAcceptor bind(int port) throws IOException {
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		acceptor.getFilterChain().addLast("codecFilter", new ProtocolCodecFilter(new AgentCodecFactory()));
		acceptor.setHandler(this);
		acceptor.bind(new InetSocketAddress("127.0.0.1", port));
		return acceptor;
	}

	public void stop() {
		for (NioSocketAcceptor acceptor : acceptors) {
			acceptor.dispose(true);
		}
		acceptors.clear();
	}

	/**
	 * "C2 command value [n]" sends a control request to agent session n (every agent session
	 * without n); "P2" sends an alive request to every agent session.
	 */
	public void command(String line) {
		String[] words = line.split("\\s+");
		if (words[0].equals(AgentMessage.JOB_CONTROL) && words.length >= 3) {
			List<IoSession> sessions = agentSessions(words.length > 3 ? Integer.parseInt(words[3]) : -1);
			for (IoSession session : sessions) {
				send(session, request(AgentMessage.JOB_CONTROL, new ControlRequestBody(words[1], words[2]).toBodyData()));
			}
		} else if (words[0].equals(AgentMessage.JOB_ALIVE)) {
			for (IoSession session : agentSessions(-1)) {
				send(session, request(AgentMessage.JOB_ALIVE, new AliveRequestBody(AgentCode.RESULT_CODE_SUCCESS).toBodyData()));
			}
		} else if (line.length() > 0) {
			out.println("usage: C2 <command> <value> [n] | P2");
		}
	}

	@Override
	public void messageReceived(IoSession session, Object obj) throws Exception {
		AgentMessage message = (AgentMessage) obj;
		print(session, "recv", message);
		if (!message.getInvokeType().equals(AgentMessage.INVOKE_TYPE_REQ)) {
			return;
		}
		String jobCode = message.getJobCode();
		if (jobCode.equals(AgentMessage.JOB_SERVER_LIST)) {
			ServerListRequestBody req = ServerListRequestBody.parseBodyData(message.getBodyData());
			ServerListResponsebody resp = new ServerListResponsebody();
			String code = login(req.getUserId(), req.getPassword());
			if (code.equals(AgentCode.RESULT_CODE_SUCCESS) && isAuthorized(req.getAgentId())) {
				code = AgentCode.RESULT_CODE_DUPLICATE_AGENT;
			}
			resp.setResultCode(code);
			resp.setResultMsg(resultMessage(code));
			if (code.equals(AgentCode.RESULT_CODE_SUCCESS)) {
				resp.setTps(tps);
				for (int port : agentPorts) {
					resp.addServerAddress(new InetSocketAddress("127.0.0.1", port));
				}
				resp.setServerCount(agentPorts.length);
			}
			reply(session, message, resp.toBodyData());
		} else if (jobCode.equals(AgentMessage.JOB_AUTH)) {
			AuthRequestBody req = AuthRequestBody.parseBodyData(message.getBodyData());
			String code = login(req.getUserId(), req.getPassword());
			if (code.equals(AgentCode.RESULT_CODE_SUCCESS)) {
				session.setAttribute(ATTR_AGENT_ID, req.getAgentId());
			}
			reply(session, message, new AuthResponseBody(code, resultMessage(code)).toBodyData());
		} else if (jobCode.equals(AgentMessage.JOB_SUBMIT)) {
			submit(session, message);
		} else if (jobCode.equals(AgentMessage.JOB_ALIVE)) {
			reply(session, message, new AliveResponseBody(AgentCode.RESULT_CODE_SUCCESS, "success").toBodyData());
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) {
		out.printf("[%d] error %s%n", localPort(session), cause);
		session.closeNow();
	}

	private void submit(IoSession session, AgentMessage message) {
		SubmitRequestBody req = SubmitRequestBody.parseBodyData(message.getBodyData());
		String code = submitResult(req.getReceiveMdn());
		SubmitResponseBody resp = new SubmitResponseBody();
		resp.setResultCode(code);
		resp.setResultMsg(resultMessage(code));
		resp.setCmpMsgId(req.getCmpMsgId());
		resp.setSendMdn(req.getSendMdn());
		resp.setReceiveMdn(req.getReceiveMdn());
		reply(session, message, resp.toBodyData());

		if (code.equals(AgentCode.RESULT_CODE_SUCCESS)) {
			String now = DateUtil.dateToString(new Date(), "yyyyMMddHHmmss");
			ReportRequestBody report = new ReportRequestBody();
			report.setCmpMsgId(req.getCmpMsgId());
			report.setSendMdn(req.getSendMdn());
			report.setReceiveMdn(req.getReceiveMdn());
			report.setMsgSendTime(now);
			report.setMsgReceiveTime(now);
			report.setResultCode(AgentCode.RESULT_CODE_SUCCESS);
			report.setTelcoId(TELCO_ID);
			send(session, request(AgentMessage.JOB_REPORT, report.toBodyData()));
		}
	}

	/**
	 * Every submit counts against the TPS of the second it came in.
	 */
	private synchronized String submitResult(String receiveMdn) {
		long second = System.currentTimeMillis() / 1000;
		if (second != tpsSecond) {
			tpsSecond = second;
			tpsCount = 0;
		}
		boolean isTpsOver = ++tpsCount > tps;
		if (!receiveMdn.matches("[0-9]+")) {
			return AgentCode.RESULT_CODE_INVALID_RCV_MDN;
		}
		return isTpsOver ? AgentCode.RESULT_CODE_TPS_OVER : AgentCode.RESULT_CODE_SUCCESS;
	}

	private String login(String reqUserId, String reqPassword) {
		return userId.equals(reqUserId) && password.equals(reqPassword)
				? AgentCode.RESULT_CODE_SUCCESS : AgentCode.RESULT_CODE_INVALID_PASSWORD;
	}

	private static String resultMessage(String code) {
		if (code.equals(AgentCode.RESULT_CODE_SUCCESS)) {
			return "success";
		} else if (code.equals(AgentCode.RESULT_CODE_INVALID_PASSWORD)) {
			return "invalid user or password";
		} else if (code.equals(AgentCode.RESULT_CODE_DUPLICATE_AGENT)) {
			return "agent id already connected";
		} else if (code.equals(AgentCode.RESULT_CODE_INVALID_RCV_MDN)) {
			return "invalid receive mdn";
		}
		return "tps over";
	}

	/**
	 * The sessions on agent port n, or on every agent port when n is negative.
	 */
	private List<IoSession> agentSessions(int n) {
		List<IoSession> sessions = new ArrayList<IoSession>();
		for (int i = 1; i < acceptors.size(); i++) {
			if (n < 0 || n == i - 1) {
				sessions.addAll(acceptors.get(i).getManagedSessions().values());
			}
		}
		return sessions;
	}

	/**
	 * Whether this agent id already holds an authorized agent session.
	 */
	private boolean isAuthorized(String agentId) {
		for (IoSession session : agentSessions(-1)) {
			if (agentId.equals(session.getAttribute(ATTR_AGENT_ID))) {
				return true;
			}
		}
		return false;
	}

	private AgentMessage request(String jobCode, byte[] body) {
		AgentMessage message = new AgentMessage();
		message.setJobCode(jobCode);
		message.setInvokeType(AgentMessage.INVOKE_TYPE_REQ);
		message.setVersion(AgentCode.PROTOCOL_VERSION);
		message.setClientType(String.format("%02d", AgentCode.CLIENT_TYPE_DB));
		message.setClientVersion(AgentCode.AGENT_VERSION_3);
		message.setTransactionId(transactionSeq.incrementAndGet());
		message.setBodyData(body);
		return message;
	}

	private void reply(IoSession session, AgentMessage request, byte[] body) {
		AgentMessage response = request.createResponse();
		response.setBodyData(body);
		send(session, response);
	}

	private void send(IoSession session, AgentMessage message) {
		print(session, "send", message);
		session.write(message);
	}

	private static int localPort(IoSession session) {
		return ((InetSocketAddress) session.getLocalAddress()).getPort();
	}

	private void print(IoSession session, String direction, AgentMessage message) {
		out.printf("[%d] %s %s %s %010d %s%n", localPort(session), direction, message.getJobCode(),
				message.getInvokeType(), message.getTransactionId(), fields(message));
	}

	private static String fields(AgentMessage message) {
		byte[] data = message.getBodyData();
		boolean isRequest = message.getInvokeType().equals(AgentMessage.INVOKE_TYPE_REQ);
		String jobCode = message.getJobCode();
		if (jobCode.equals(AgentMessage.JOB_SERVER_LIST) && isRequest) {
			ServerListRequestBody body = ServerListRequestBody.parseBodyData(data);
			return String.format("USER_ID=%s AGENT_ID=%s PW=%s", body.getUserId(), body.getAgentId(), body.getPassword());
		} else if (jobCode.equals(AgentMessage.JOB_SERVER_LIST)) {
			ServerListResponsebody body = ServerListResponsebody.parseBodyData(data);
			return String.format("CODE=%s MSG=%s TPS=%d SERVERS=%s", body.getResultCode(), body.getResultMsg(),
					body.getTps(), body.getServerAddressList());
		} else if (jobCode.equals(AgentMessage.JOB_AUTH) && isRequest) {
			AuthRequestBody body = AuthRequestBody.parseBodyData(data);
			return String.format("USER_ID=%s AGENT_ID=%s PW=%s", body.getUserId(), body.getAgentId(), body.getPassword());
		} else if (jobCode.equals(AgentMessage.JOB_AUTH)) {
			AuthResponseBody body = AuthResponseBody.parseBodyData(data);
			return String.format("CODE=%s MSG=%s", body.getResultCode(), body.getResultMsg());
		} else if (jobCode.equals(AgentMessage.JOB_SUBMIT) && isRequest) {
			SubmitRequestBody body = SubmitRequestBody.parseBodyData(data);
			StringBuilder parts = new StringBuilder();
			for (int i = 0; i < body.getBinaryCount(); i++) {
				parts.append(i == 0 ? "" : ",").append(body.getBinaryType().get(i)).append(':')
						.append(body.getBinarySizes().get(i));
			}
			return String.format("CMP_MSG_ID=%s RCV=%s USED_CD=%s RESERVED_FG=%s MSG=%s PARTS=[%s]", body.getCmpMsgId(),
					body.getReceiveMdn(), body.getUsedCode(), body.getReservedFlag(), body.getMessage(), parts);
		} else if (jobCode.equals(AgentMessage.JOB_SUBMIT)) {
			SubmitResponseBody body = SubmitResponseBody.parseBodyData(data);
			return String.format("CODE=%s MSG=%s CMP_MSG_ID=%s", body.getResultCode(), body.getResultMsg(), body.getCmpMsgId());
		} else if (jobCode.equals(AgentMessage.JOB_REPORT) && isRequest) {
			ReportRequestBody body = ReportRequestBody.parseBodyData(data);
			return String.format("CMP_MSG_ID=%s CODE=%s TELCO_ID=%s", body.getCmpMsgId(), body.getResultCode(), body.getTelcoId());
		} else if (jobCode.equals(AgentMessage.JOB_REPORT)) {
			ReportResponseBody body = ReportResponseBody.parseBodyData(data);
			return String.format("CODE=%s MSG=%s CMP_MSG_ID=%s", body.getResultCode(), body.getResultMsg(), body.getCmpMsgId());
		} else if (jobCode.equals(AgentMessage.JOB_ALIVE) && isRequest) {
			return "CODE=" + AliveRequestBody.parseBodyData(data).getResultCode();
		} else if (jobCode.equals(AgentMessage.JOB_ALIVE)) {
			AliveResponseBody body = AliveResponseBody.parseBodyData(data);
			return String.format("CODE=%s MSG=%s", body.getResultCode(), body.getResultMsg());
		} else if (jobCode.equals(AgentMessage.JOB_CONTROL) && isRequest) {
			ControlRequestBody body = ControlRequestBody.parseBodyData(data);
			return String.format("CMD=%s VAL=%s", body.getControlCommand(), body.getControlValue());
		} else if (jobCode.equals(AgentMessage.JOB_CONTROL)) {
			ControlResponseBody body = ControlResponseBody.parseBodyData(data);
			return String.format("CODE=%s MSG=%s", body.getResultCode(), body.getResultMsg());
		}
		return new String(data);
	}
}
