package com.lanbelor.wayfserver;

/**
 * Thrown when the password given at the internal identity provider's login does not match the stored hash.
 */
public class WrongPasswordException extends Exception {
	private static final long serialVersionUID = 1L;

	public WrongPasswordException(final String message) {
		super(message);
	}
}
