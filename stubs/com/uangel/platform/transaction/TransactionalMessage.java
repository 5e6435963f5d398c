/*
 * Stand-in for the platform library's TransactionalMessage (com.uangel.platform), which no
 * registry serves.
 */
package com.uangel.platform.transaction;

public interface TransactionalMessage {
	Long getTransactionId();
}
