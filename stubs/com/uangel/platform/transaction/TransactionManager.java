/*
 * Stand-in for the platform library's TransactionManager (com.uangel.platform), which no
 * registry serves: ids for requests, and the requests waiting for an answer until they succeed,
 * fail or expire.
 */
package com.uangel.platform.transaction;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransactionManager {
	/** The largest id that fits the header's 10 digits. */
	private static final long MAX_TRANSACTION_ID = 9999999999L;

	private List<TrasactionListner> listeners = new CopyOnWriteArrayList<TrasactionListner>();
	private Map<Long, Transaction> transactions = new ConcurrentHashMap<Long, Transaction>();
	private Timer timer = new Timer("txExpireTimer", true);
	private long lastTransactionId = 0;
	private boolean disabled = false;

	public void addTransactionListner(TrasactionListner listener) {
		listeners.add(listener);
	}

	public synchronized long newTransactionId() {
		checkEnabled();
		lastTransactionId = lastTransactionId % MAX_TRANSACTION_ID + 1;
		return lastTransactionId;
	}

	public synchronized Transaction newTransaction(TransactionalMessage message, long expireMillis) {
		checkEnabled();
		final Transaction tx = new Transaction(message, expireMillis);
		transactions.put(tx.getTransactionId(), tx);
		for (TrasactionListner listener : listeners) {
			listener.onCreateTransaction(tx);
		}
		tx.expireTask = new TimerTask() {
			@Override
			public void run() {
				if (transactions.remove(tx.getTransactionId(), tx)) {
					for (TrasactionListner listener : listeners) {
						listener.onTimeoutTransaction(tx);
					}
				}
			}
		};
		timer.schedule(tx.expireTask, expireMillis);
		return tx;
	}

	public Transaction getTransaction(long transactionId) {
		return transactions.get(transactionId);
	}

	public void successTransaction(long transactionId) {
		Transaction tx = end(transactionId);
		if (tx != null) {
			for (TrasactionListner listener : listeners) {
				listener.onSuccessTransaction(tx);
			}
		}
	}

	public void failTransaction(long transactionId) {
		Transaction tx = end(transactionId);
		if (tx != null) {
			for (TrasactionListner listener : listeners) {
				listener.onFailTransaction(tx);
			}
		}
	}

	/**
	 * Stops the expiry timer and drops every pending transaction. New ids and transactions are
	 * refused from then on.
	 */
	public synchronized void disable() {
		disabled = true;
		timer.cancel();
		transactions.clear();
	}

	private Transaction end(long transactionId) {
		Transaction tx = transactions.remove(transactionId);
		if (tx != null) {
			tx.expireTask.cancel();
		}
		return tx;
	}

	private void checkEnabled() {
		if (disabled) {
			throw new IllegalStateException("Transaction manager is disabled");
		}
	}
}
