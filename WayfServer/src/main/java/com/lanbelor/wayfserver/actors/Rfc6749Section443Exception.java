/*
 * Checked exception with the five standard Exception constructors, each passing its arguments
 * straight to the superclass; callers must catch or declare it.
 */
package com.lanbelor.wayfserver.actors;

public class Rfc6749Section443Exception extends Exception {
	public Rfc6749Section443Exception() {
		super();
	}

	public Rfc6749Section443Exception(String message) {
		super(message);
	}

	public Rfc6749Section443Exception(Throwable cause) {
		super(cause);
	}

	public Rfc6749Section443Exception(String message, Throwable cause) {
		super(message, cause);
	}

	public Rfc6749Section443Exception(String message, Throwable cause, boolean enableSuppression,
			boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
