/* Stand-in for the maker's SAML library: an attribute value that can't be written into an assertion. */
package com.lanbelor.saml.assertion.builders.attributes;

public class SAMLGenerationException extends Exception {
	private static final long serialVersionUID = 1L;

	public SAMLGenerationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
