/*
 * Converts a server-list reply body between fixed-width text bytes and an object holding a result
 * code, message, TPS value and socket addresses. parseBodyData reads a 44-byte header, then
 * serverCount entries of a 16-wide IP and a 5-wide port, and toBodyData writes the same layout
 * back. serverCount is kept apart from the address list, and the add and remove methods do not
 * change it, so callers keep the two in step.
 */
package com.evtavik.mgw.dbagent.message;

import com.evtavik.mgw.dbagent.util.MessageUtil;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public class ServerListResponsebody {
	
	private String resultCode;
	private String resultMsg;
	private int tps;
	private int serverCount;
	/**
	 * This live list is returned as-is by getServerAddressList, so changes made through it show up
	 * in later toBodyData output.
	 */
	private List<InetSocketAddress> serverAddrList = new ArrayList<InetSocketAddress>();
	
	public String getResultCode() {
		return resultCode;
	}
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}
	public String getResultMsg() {
		return resultMsg;
	}
	public void setResultMsg(String resultMsg) {
		this.resultMsg = resultMsg;
	}
	public int getTps() {
		return tps;
	}
	public void setTps(int tps) {
		this.tps = tps;
	}
	public int getServerCount() {
		return serverCount;
	}
	public void setServerCount(int serverCount) {
		this.serverCount = serverCount;
	}	
	
	public void addServerAddress(InetSocketAddress serverAddr) {
		serverAddrList.add(serverAddr);
	}
	
	public InetSocketAddress removeServerAddress(int i) {
		return serverAddrList.remove(i);
	}
	
	public boolean removeServerAddress(InetSocketAddress serverAddr) {
		return serverAddrList.remove(serverAddr);
	}
	
	public void removeAllServerAddress() {
		serverAddrList.clear();
	}
	
	public InetSocketAddress getServerAddress(int i) {
		return serverAddrList.get(i);
	}
	
	public List<InetSocketAddress> getServerAddressList() {
		return serverAddrList;
	}
	
	/**
	 * Requires a resolved address, because getAddress() returns null for an unresolved
	 * InetSocketAddress.
	 */
	public String getServerIp(int i) {
		return serverAddrList.get(i).getAddress().getHostAddress();
	}
	
	public int getServerPort(int i) {
		return serverAddrList.get(i).getPort();
	}	

	/**
	 * A buffer shorter than 44 + 21 * serverCount bytes makes the String constructor throw
	 * IndexOutOfBoundsException, and a blank or non-numeric number field makes parseInt throw
	 * NumberFormatException.
	 */
	public static ServerListResponsebody parseBodyData(byte[] bodyData) {
		ServerListResponsebody body = new ServerListResponsebody();
		
		int dataIdx = 0;
		
		body.setResultCode(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		
		body.setResultMsg(new String(bodyData, dataIdx, 32).trim());
		dataIdx += 32;
		
		body.setTps(Integer.parseInt(new String(bodyData, dataIdx, 4).trim()));
		dataIdx += 4;
		
		int serverCount = Integer.parseInt(new String(bodyData, dataIdx, 4).trim());
		dataIdx += 4;
		
		body.setServerCount(serverCount);
		
		for(int i=0 ; i<serverCount ; i++) {
			String serverIp = new String(bodyData, dataIdx, 16).trim();
			dataIdx += 16;
			
			int serverPort = Integer.parseInt(new String(bodyData, dataIdx, 5).trim());
			dataIdx += 5;
			
			// A port outside 0 to 65535 makes this constructor throw IllegalArgumentException.
			body.addServerAddress(new InetSocketAddress(serverIp, serverPort));
		}	
		
		return body;
	}

	public byte[] toBodyData() {
		StringBuilder strBuf = new StringBuilder(512)
				.append(MessageUtil.strPad(resultCode, 4))
				.append(MessageUtil.strPad(resultMsg, 32))
				.append(MessageUtil.strPad(String.valueOf(tps), 4))
				.append(MessageUtil.strPad(String.valueOf(serverCount), 4));
		
		// The loop runs to serverCount rather than the list size, so serverCount must not exceed
		// the list size. For two servers the body is 44 + 2 * 21 = 86 characters.
		for(int i=0 ; i<serverCount ; i++) {
			strBuf.append(MessageUtil.strPad(getServerIp(i), 16))
					.append(MessageUtil.strPad(String.valueOf(getServerPort(i)), 5));
		}
		
		return strBuf.toString().getBytes();
	}	

}
