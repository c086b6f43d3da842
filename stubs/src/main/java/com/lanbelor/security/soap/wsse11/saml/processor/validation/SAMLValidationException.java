/* Stand-in for the maker's WS-Security library: an assertion that does not validate. */
package com.lanbelor.security.soap.wsse11.saml.processor.validation;

public class SAMLValidationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAMLValidationException(final String message) {
		super(message);
	}

	public SAMLValidationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
