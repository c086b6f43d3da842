/*
 * Stand-in for the maker's SAML library: builds the SAML 2.0 assertion of a session context with
 * OpenSAML 3 (issuer, subject with its confirmation, conditions, authentication statement and
 * attribute statement) and signs it with the context's key and certificate.
 */
package com.lanbelor.saml.assertion.builders;

import com.lanbelor.saml.assertion.builders.attributes.Attribute;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.OneTimeUse;
import org.opensaml.saml.saml2.core.ProxyRestriction;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.w3c.dom.Element;

public class AssertionBuilder {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final Assertion assertion;
	private final Element dom;

	public AssertionBuilder(final SessionContext ctx) throws GeneralSAMLException, URISyntaxException {
		try {
			this.assertion = build(Assertion.class);
			this.assertion.setID(newId());
			this.assertion.setVersion(SAMLVersion.VERSION_20);
			this.assertion.setIssueInstant(new DateTime());
			this.assertion.setIssuer(issuer(ctx.getIssuerValue(), ctx.getIssuerFormat()));
			this.assertion.setSubject(subject(ctx));
			this.assertion.setConditions(conditions(ctx));

			final AuthnStatement authn = build(AuthnStatement.class);
			authn.setAuthnInstant(ctx.getAuthInstant() == null ? new DateTime() : ctx.getAuthInstant());
			authn.setSessionIndex(ctx.getSessionIndex());
			if (ctx.getAuthenticationContextClassRef() != null) {
				final AuthnContext authnContext = build(AuthnContext.class);
				final AuthnContextClassRef classRef = build(AuthnContextClassRef.class);
				classRef.setAuthnContextClassRef(ctx.getAuthenticationContextClassRef().toString());
				authnContext.setAuthnContextClassRef(classRef);
				authn.setAuthnContext(authnContext);
			}
			this.assertion.getAuthnStatements().add(authn);

			if (!ctx.getAttributeList().isEmpty()) {
				final AttributeStatement statement = build(AttributeStatement.class);
				for (final Attribute attribute : ctx.getAttributeList()) {
					statement.getAttributes().add(attribute.build());
				}
				this.assertion.getAttributeStatements().add(statement);
			}
		} catch (IllegalAccessException | NoSuchFieldException e) {
			throw new GeneralSAMLException("Unable to build the assertion", e);
		}
		this.dom = AuthnRequestBuilderImpl.sign(this.assertion, ctx.getCertificate(), ctx.getPrivateKey(),
				ctx.getSignatureAlgorithm(), ctx.getDigestReferenceAlgorithm());
	}

	/** A new XML ID: an underscore and 30 random hex digits. */
	static String newId() {
		final byte[] bytes = new byte[15];
		RANDOM.nextBytes(bytes);
		return "_" + Hex.encodeHexString(bytes);
	}

	static <T> T build(final Class<T> clazz) throws IllegalAccessException, NoSuchFieldException {
		return AuthnRequestBuilderImpl.buildSAMLObject(clazz);
	}

	static Issuer issuer(final String value, final String format) throws IllegalAccessException, NoSuchFieldException {
		final Issuer issuer = build(Issuer.class);
		issuer.setValue(value);
		issuer.setFormat(format);
		return issuer;
	}

	private static Subject subject(final SessionContext ctx) throws IllegalAccessException, NoSuchFieldException {
		final Subject subject = build(Subject.class);
		final NameID nameId = build(NameID.class);
		nameId.setValue(ctx.getSubject());
		subject.setNameID(nameId);
		final SubjectConfirmation confirmation = build(SubjectConfirmation.class);
		confirmation.setMethod(ctx.getSubjectConfirmationMethod());
		final SubjectConfirmationData data = build(SubjectConfirmationData.class);
		data.setNotOnOrAfter(ctx.getSubjectConfirmationData_NotOnOrAfter());
		data.setInResponseTo(ctx.getSubjectConfirmationData_InResponseTo());
		data.setAddress(ctx.getSubjectIP());
		confirmation.setSubjectConfirmationData(data);
		subject.getSubjectConfirmations().add(confirmation);
		return subject;
	}

	private static Conditions conditions(final SessionContext ctx)
			throws IllegalAccessException, NoSuchFieldException, URISyntaxException {
		final Conditions conditions = build(Conditions.class);
		conditions.setNotBefore(ctx.getNotBefore());
		conditions.setNotOnOrAfter(ctx.getNotOnOrAfter());
		if (!ctx.getAudienceRestrictionList().isEmpty()) {
			final AudienceRestriction restriction = build(AudienceRestriction.class);
			for (final String uri : ctx.getAudienceRestrictionList()) {
				final Audience audience = build(Audience.class);
				audience.setAudienceURI(new URI(uri).toString());
				restriction.getAudiences().add(audience);
			}
			conditions.getAudienceRestrictions().add(restriction);
		}
		if (ctx.isOneTimeUse()) {
			conditions.getConditions().add(build(OneTimeUse.class));
		}
		if (ctx.isProxyRestriction()) {
			conditions.getConditions().add(build(ProxyRestriction.class));
		}
		return conditions;
	}

	public Assertion getAssertion() {
		return this.assertion;
	}

	/** The signed assertion's element, the root of its own document. */
	public Element getDOM() {
		return this.dom;
	}
}
