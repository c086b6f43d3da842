/*
 * Checked exception for an unauthorized client; constructors pass message, cause and flags
 * unchanged to Exception, and the no-argument one leaves both null.
 */
package com.lanbelor.wayfserver.server.authorize;

public class UnauthorizedClientException extends Exception {

	private static final long serialVersionUID = 1898587444809334801L;

	public UnauthorizedClientException() {
	}

	public UnauthorizedClientException(final String message) {
		super(message);
	}

	/**
	 * The message becomes cause.toString() when cause is non-null, else null.
	 */
	public UnauthorizedClientException(final Throwable cause) {
		super(cause);
	}

	public UnauthorizedClientException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public UnauthorizedClientException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
