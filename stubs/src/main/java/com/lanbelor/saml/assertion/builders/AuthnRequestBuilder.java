/*
 * Stand-in for the maker's SAML library: builds the SAML 2.0 AuthnRequest of a protocol session
 * context with OpenSAML 3 (issuer, destination, assertion consumer service, binding, provider
 * name, validity) and signs it with the given key and certificate.
 */
package com.lanbelor.saml.assertion.builders;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Conditions;
import org.w3c.dom.Element;

public class AuthnRequestBuilder {
	private final Element dom;

	public AuthnRequestBuilder(final ProtocolSessionContext psc, final X509Certificate certificate, final PrivateKey key)
			throws IllegalAccessException, NoSuchFieldException, GeneralSAMLException {
		final AuthnRequest request = AssertionBuilder.build(AuthnRequest.class);
		request.setID(AssertionBuilder.newId());
		request.setVersion(SAMLVersion.VERSION_20);
		request.setIssueInstant(new DateTime());
		request.setIssuer(AssertionBuilder.issuer(psc.getIssuerValue(), psc.getIssuerFormat()));
		request.setDestination(psc.getDestination());
		request.setAssertionConsumerServiceURL(psc.getAssertionConsumerServiceUrl().toString());
		request.setProtocolBinding(psc.getProtocolBinding());
		request.setProviderName(psc.getProviderName());
		final Conditions conditions = AssertionBuilder.build(Conditions.class);
		conditions.setNotBefore(psc.getNotBefore());
		conditions.setNotOnOrAfter(psc.getNotOnOrAfter());
		request.setConditions(conditions);
		this.dom = AuthnRequestBuilderImpl.sign(request, certificate, key, null, null);
	}

	/** The signed request's element, the root of its own document. */
	public Element getDOM() {
		return this.dom;
	}
}
