/*
 * Stand-in for the maker's WS-Security library: validates a SAML 2.0 assertion with OpenSAML 3:
 * its signature against one of the given certificates, its NotBefore/NotOnOrAfter with a tolerance
 * in seconds, and its audience when audiences are given.
 */
package com.lanbelor.security.soap.wsse11.saml.processor.validation;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

public class AssertionValidator {
	private final Assertion assertion;

	public AssertionValidator(final Assertion assertion) {
		this.assertion = assertion;
	}

	/** Checks the signature and the validity period, with no tolerance. */
	public void validate(final List<X509Certificate> certificates) throws SAMLValidationException {
		validate(certificates, 0, Collections.emptyList());
	}

	public void validate(final List<X509Certificate> certificates, final int toleranceSeconds, final List<URI> audiences)
			throws SAMLValidationException {
		validateSignature(certificates);
		final Conditions conditions = this.assertion.getConditions();
		final DateTime now = new DateTime();
		if (conditions != null && conditions.getNotBefore() != null
				&& conditions.getNotBefore().isAfter(now.plusSeconds(toleranceSeconds))) {
			throw new SAMLValidationException("The assertion " + this.assertion.getID() + " is not valid before " + conditions.getNotBefore());
		}
		if (conditions != null && conditions.getNotOnOrAfter() != null
				&& !conditions.getNotOnOrAfter().isAfter(now.minusSeconds(toleranceSeconds))) {
			throw new SAMLValidationException("The assertion " + this.assertion.getID() + " expired at " + conditions.getNotOnOrAfter());
		}
		if (!audiences.isEmpty() && !hasAudience(conditions, audiences)) {
			throw new SAMLValidationException("The assertion " + this.assertion.getID() + " is not meant for " + audiences);
		}
	}

	private void validateSignature(final List<X509Certificate> certificates) throws SAMLValidationException {
		if (this.assertion.getSignature() == null) {
			throw new SAMLValidationException("The assertion " + this.assertion.getID() + " is not signed");
		}
		try {
			new SAMLSignatureProfileValidator().validate(this.assertion.getSignature());
		} catch (final SignatureException e) {
			throw new SAMLValidationException("The signature of the assertion " + this.assertion.getID() + " breaks the SAML profile", e);
		}
		for (final X509Certificate certificate : certificates) {
			try {
				SignatureValidator.validate(this.assertion.getSignature(), new BasicX509Credential(certificate));
				return;
			} catch (final SignatureException e) {
				// try the next certificate
			}
		}
		throw new SAMLValidationException("The signature of the assertion " + this.assertion.getID()
				+ " does not match any of the " + certificates.size() + " certificates");
	}

	private static boolean hasAudience(final Conditions conditions, final List<URI> audiences) {
		if (conditions == null) {
			return false;
		}
		for (final AudienceRestriction restriction : conditions.getAudienceRestrictions()) {
			if (restriction.getAudiences().stream().anyMatch(a -> audiences.contains(URI.create(a.getAudienceURI())))) {
				return true;
			}
		}
		return false;
	}
}
