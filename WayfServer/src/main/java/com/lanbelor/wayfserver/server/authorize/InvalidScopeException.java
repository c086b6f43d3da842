/*
 * Checked exception for an invalid scope; each constructor hands its arguments unchanged to
 * Exception.
 */
package com.lanbelor.wayfserver.server.authorize;

public class InvalidScopeException extends Exception {

	private static final long serialVersionUID = 556758149855447282L;

	public InvalidScopeException() {
		super();
	}

	public InvalidScopeException(final String message) {
		super(message);
	}

	public InvalidScopeException(final Throwable cause) {
		super(cause);
	}

	public InvalidScopeException(final String message, final Throwable cause) {
		super(message, cause);
	}

	/**
	 * With enableSuppression false, addSuppressed does nothing; with writableStackTrace false, no
	 * stack trace is filled in and it stays empty.
	 */
	public InvalidScopeException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
