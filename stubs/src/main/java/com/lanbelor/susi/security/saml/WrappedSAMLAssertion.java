/* Stand-in for the maker's security-service library (susi): a received assertion and what is known of it. */
package com.lanbelor.susi.security.saml;

import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

import org.opensaml.saml.saml2.core.Assertion;

public class WrappedSAMLAssertion {
	private final Assertion assertion;
	private final STL out;
	private boolean validated;
	private boolean valid;
	private boolean receivedFromSTS;

	public WrappedSAMLAssertion(final Assertion assertion, final STL out) {
		this.assertion = assertion;
		this.out = out;
	}

	public Assertion getAssertion() {
		return this.assertion;
	}

	public void validated(final boolean validated) {
		this.validated = validated;
	}

	public void valid(final boolean valid) {
		this.valid = valid;
	}

	public void receivedFromSTS(final boolean receivedFromSTS) {
		this.receivedFromSTS = receivedFromSTS;
	}

	/** True when the assertion was validated, found valid and came from a token service. */
	public boolean usable() {
		this.out.addLine(STLLevel.DEBUG, "Assertion " + this.assertion.getID() + " validated=" + this.validated
				+ " valid=" + this.valid + " receivedFromSTS=" + this.receivedFromSTS);
		return this.validated && this.valid && this.receivedFromSTS;
	}
}
