/* Stand-in for the maker's SAML library: a SAML object that can't be read or built. */
package com.lanbelor.saml.assertion.builders;

public class GeneralSAMLException extends Exception {
	private static final long serialVersionUID = 1L;

	public GeneralSAMLException(final String message) {
		super(message);
	}

	public GeneralSAMLException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
