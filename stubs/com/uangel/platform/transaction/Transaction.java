/*
 * Stand-in for the platform library's Transaction (com.uangel.platform), which no registry
 * serves: a request waiting for its answer.
 */
package com.uangel.platform.transaction;

import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class Transaction {
	private TransactionalMessage request;
	private long expireInterval;
	private Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	TimerTask expireTask;

	Transaction(TransactionalMessage request, long expireInterval) {
		this.request = request;
		this.expireInterval = expireInterval;
	}

	public Long getTransactionId() {
		return request.getTransactionId();
	}

	public TransactionalMessage getRequest() {
		return request;
	}

	public long getExpireInterval() {
		return expireInterval;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
