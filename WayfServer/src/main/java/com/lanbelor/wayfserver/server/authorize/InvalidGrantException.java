/*
 * Checked throwable for an invalid grant; each constructor passes its arguments straight to the
 * superclass.
 */
package com.lanbelor.wayfserver.server.authorize;

/**
 * Extends Throwable, not Exception, so catch (Exception e) misses it; catch it by name or as
 * Throwable.
 */
public class InvalidGrantException extends Throwable {

	private static final long serialVersionUID = 4309440254943410521L;

	public InvalidGrantException() {
	}

	public InvalidGrantException(final String message) {
		super(message);
	}

	public InvalidGrantException(final Throwable cause) {
		super(cause);
	}

	public InvalidGrantException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public InvalidGrantException(final String message, final Throwable cause, final boolean enableSuppression,
			final boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}

}
