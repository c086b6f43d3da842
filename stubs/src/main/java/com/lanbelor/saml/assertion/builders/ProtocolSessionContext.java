/* Stand-in for the maker's SAML library: the values of an AuthnRequest to be built and signed. */
package com.lanbelor.saml.assertion.builders;

import java.net.URI;

import org.joda.time.DateTime;

public class ProtocolSessionContext {
	private DateTime notBefore;
	private DateTime notOnOrAfter;
	private String issuerFormat;
	private String issuerValue;
	private String protocolBinding;
	private String providerName;
	private String destination;
	private URI assertionConsumerServiceUrl;

	public DateTime getNotBefore() {
		return this.notBefore;
	}

	public void setNotBefore(final DateTime notBefore) {
		this.notBefore = notBefore;
	}

	public DateTime getNotOnOrAfter() {
		return this.notOnOrAfter;
	}

	public void setNotOnOrAfter(final DateTime notOnOrAfter) {
		this.notOnOrAfter = notOnOrAfter;
	}

	public String getIssuerFormat() {
		return this.issuerFormat;
	}

	public void setIssuerFormat(final String issuerFormat) {
		this.issuerFormat = issuerFormat;
	}

	public String getIssuerValue() {
		return this.issuerValue;
	}

	public void setIssuerValue(final String issuerValue) {
		this.issuerValue = issuerValue;
	}

	public String getProtocolBinding() {
		return this.protocolBinding;
	}

	public void setProtocolBinding(final String protocolBinding) {
		this.protocolBinding = protocolBinding;
	}

	public String getProviderName() {
		return this.providerName;
	}

	public void setProviderName(final String providerName) {
		this.providerName = providerName;
	}

	public String getDestination() {
		return this.destination;
	}

	public void setDestination(final String destination) {
		this.destination = destination;
	}

	public URI getAssertionConsumerServiceUrl() {
		return this.assertionConsumerServiceUrl;
	}

	public void setAssertionConsumerServiceUrl(final URI assertionConsumerServiceUrl) {
		this.assertionConsumerServiceUrl = assertionConsumerServiceUrl;
	}
}
