/*
 * Stand-in for the maker's SAML library: builds a SAML 2.0 LogoutRequest with OpenSAML 3, signed
 * when a key is given.
 */
package com.lanbelor.saml.assertion.builders;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;

public class SingleLogoutBuilder {

	/** The marshalled LogoutRequest (its DOM is set). */
	public LogoutRequest createLogoutRequest(final X509Certificate certificate, final PrivateKey key,
			final DateTime notOnOrAfter, final String reason, final String nameID, final String sessionIndex,
			final String consent, final String destination, final String issuer)
			throws IllegalAccessException, NoSuchFieldException {
		final LogoutRequest request = AssertionBuilder.build(LogoutRequest.class);
		request.setID(AssertionBuilder.newId());
		request.setVersion(SAMLVersion.VERSION_20);
		request.setIssueInstant(new DateTime());
		request.setNotOnOrAfter(notOnOrAfter);
		request.setReason(reason);
		request.setConsent(consent);
		request.setDestination(destination);
		request.setIssuer(AssertionBuilder.issuer(issuer, null));
		final NameID id = AssertionBuilder.build(NameID.class);
		id.setValue(nameID);
		request.setNameID(id);
		if (sessionIndex != null) {
			final SessionIndex index = AssertionBuilder.build(SessionIndex.class);
			index.setSessionIndex(sessionIndex);
			request.getSessionIndexes().add(index);
		}
		try {
			AuthnRequestBuilderImpl.sign(request, certificate, key, null, null);
		} catch (final GeneralSAMLException e) {
			throw new IllegalStateException(e);
		}
		return request;
	}
}
