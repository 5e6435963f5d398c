/*
 * Stand-in for the platform library's DataAccessException (com.uangel.platform), which no
 * registry serves: any database failure, unchecked.
 */
package com.uangel.platform.jdbc.exception;

public class DataAccessException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}
}
