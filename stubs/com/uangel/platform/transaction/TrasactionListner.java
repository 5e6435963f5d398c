/*
 * Stand-in for the platform library's TrasactionListner (com.uangel.platform), which no
 * registry serves.
 */
package com.uangel.platform.transaction;

public interface TrasactionListner {
	void onCreateTransaction(Transaction transaction);

	void onSuccessTransaction(Transaction transaction);

	void onTimeoutTransaction(Transaction transaction);

	void onFailTransaction(Transaction transaction);
}
