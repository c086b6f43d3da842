package com.lanbelor.wayfserver;

/**
 * Thrown when the user named at the internal identity provider's login is not stored.
 */
public class UserNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public UserNotFoundException(final String message) {
		super(message);
	}
}
