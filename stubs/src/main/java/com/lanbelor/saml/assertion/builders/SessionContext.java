/* Stand-in for the maker's SAML library: the values of an assertion to be built and signed. */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.attributes.Attribute;

import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;
import java.util.List;

import org.joda.time.DateTime;

public class SessionContext {
	private DateTime authInstant;
	private String issuerValue;
	private String issuerFormat;
	private PrivateKey privateKey;
	private X509Certificate certificate;
	private DateTime notBefore;
	private DateTime notOnOrAfter;
	private String signatureAlgorithm;
	private String digestReferenceAlgorithm;
	private URI authenticationContextClassRef;
	private String sessionIndex;
	private String subject;
	private String subjectConfirmationMethod;
	private String subjectConfirmationData_InResponseTo;
	private DateTime subjectConfirmationData_NotOnOrAfter;
	private String subjectIP;
	private boolean oneTimeUse;
	private boolean proxyRestriction;
	private final List<String> audienceRestrictionList = new LinkedList<>();
	private List<Attribute> attributeList = new LinkedList<>();

	public DateTime getAuthInstant() {
		return this.authInstant;
	}

	public void setAuthInstant(final DateTime authInstant) throws GeneralSAMLException {
		if (authInstant == null) {
			throw new GeneralSAMLException("An assertion needs the instant of the authentication");
		}
		this.authInstant = authInstant;
	}

	public String getIssuerValue() {
		return this.issuerValue;
	}

	public void setIssuerValue(final String issuerValue) {
		this.issuerValue = issuerValue;
	}

	public String getIssuerFormat() {
		return this.issuerFormat;
	}

	public void setIssuerFormat(final String issuerFormat) {
		this.issuerFormat = issuerFormat;
	}

	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	public void setPrivateKey(final PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	public void setCertificate(final X509Certificate certificate) {
		this.certificate = certificate;
	}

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

	public String getSignatureAlgorithm() {
		return this.signatureAlgorithm;
	}

	public void setSignatureAlgorithm(final String signatureAlgorithm) {
		this.signatureAlgorithm = signatureAlgorithm;
	}

	public String getDigestReferenceAlgorithm() {
		return this.digestReferenceAlgorithm;
	}

	public void setDigestReferenceAlgorithm(final String digestReferenceAlgorithm) {
		this.digestReferenceAlgorithm = digestReferenceAlgorithm;
	}

	public URI getAuthenticationContextClassRef() {
		return this.authenticationContextClassRef;
	}

	public void setAuthenticationContextClassRef(final URI authenticationContextClassRef) {
		this.authenticationContextClassRef = authenticationContextClassRef;
	}

	public String getSessionIndex() {
		return this.sessionIndex;
	}

	public void setSessionIndex(final String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}

	public String getSubject() {
		return this.subject;
	}

	public void setSubject(final String subject) {
		this.subject = subject;
	}

	public String getSubjectConfirmationMethod() {
		return this.subjectConfirmationMethod;
	}

	public void setSubjectConfirmationMethod(final String subjectConfirmationMethod) {
		this.subjectConfirmationMethod = subjectConfirmationMethod;
	}

	public String getSubjectConfirmationData_InResponseTo() {
		return this.subjectConfirmationData_InResponseTo;
	}

	public void setSubjectConfirmationData_InResponseTo(final String inResponseTo) {
		this.subjectConfirmationData_InResponseTo = inResponseTo;
	}

	public DateTime getSubjectConfirmationData_NotOnOrAfter() {
		return this.subjectConfirmationData_NotOnOrAfter;
	}

	public void setSubjectConfirmationData_NotOnOrAfter(final DateTime notOnOrAfter) {
		this.subjectConfirmationData_NotOnOrAfter = notOnOrAfter;
	}

	public String getSubjectIP() {
		return this.subjectIP;
	}

	public void setSubjectIP(final String subjectIP) {
		this.subjectIP = subjectIP;
	}

	public boolean isOneTimeUse() {
		return this.oneTimeUse;
	}

	public void setOneTimeUse(final boolean oneTimeUse) {
		this.oneTimeUse = oneTimeUse;
	}

	public boolean isProxyRestriction() {
		return this.proxyRestriction;
	}

	public void setProxyRestriction(final boolean proxyRestriction) {
		this.proxyRestriction = proxyRestriction;
	}

	/** The audiences of the assertion's AudienceRestriction; add to it. */
	public List<String> getAudienceRestrictionList() {
		return this.audienceRestrictionList;
	}

	public List<Attribute> getAttributeList() {
		return this.attributeList;
	}

	public void setAttributeList(final List<Attribute> attributeList) {
		this.attributeList = attributeList;
	}
}
