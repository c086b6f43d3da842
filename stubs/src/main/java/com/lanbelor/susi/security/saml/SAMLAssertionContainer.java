/* Stand-in for the maker's security-service library (susi): the assertions received in a transaction. */
package com.lanbelor.susi.security.saml;

import java.util.ArrayList;
import java.util.List;

public class SAMLAssertionContainer {
	private final List<WrappedSAMLAssertion> assertions = new ArrayList<>();

	public void add(final WrappedSAMLAssertion assertion) {
		this.assertions.add(assertion);
	}

	public List<WrappedSAMLAssertion> getAssertions() {
		return this.assertions;
	}
}
