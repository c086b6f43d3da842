/* Stand-in for the maker's JWT library (jwtutils): a JWT that does not validate. */
package com.lanbelor.jwtutils.builders;

public class JWTValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public JWTValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
