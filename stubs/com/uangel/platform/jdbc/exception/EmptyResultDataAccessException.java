/*
 * Stand-in for the platform library's EmptyResultDataAccessException (com.uangel.platform),
 * which no registry serves: a query for one row found none.
 */
package com.uangel.platform.jdbc.exception;

public class EmptyResultDataAccessException extends DataAccessException {
	private static final long serialVersionUID = 1L;

	public EmptyResultDataAccessException(String message) {
		super(message, null);
	}
}
