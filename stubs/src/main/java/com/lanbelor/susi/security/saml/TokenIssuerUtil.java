/*
 * Stand-in for the maker's security-service library (susi): issues a signed SAML 2.0 assertion
 * from the values cached in a transaction, with the SAML stand-in. The subject is the
 * SubjectNameIDValue, each "urn:" value becomes an attribute, the assertion is valid from
 * WstCreated to WstExpires and rests on a usable received assertion.
 */
package com.lanbelor.susi.security.saml;

import com.lanbelor.exception.SException;
import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.translog.log.msg.STL;
import com.lanbelor.translog.log.obj.STLLevel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;

public class TokenIssuerUtil {
	private static final String URI_FORMAT = "urn:oasis:names:tc:SAML:2.0:attrname-format:uri";
	private final TokenIssuerCfg cfg;
	private final SusiTransactionData data;
	private final STL out;

	public TokenIssuerUtil(final TokenIssuerCfg cfg, final SusiTransactionData data, final STL out) {
		this.cfg = cfg;
		this.data = data;
		this.out = out;
	}

	public Assertion createAssertion() throws SException, GeneralSAMLException, SAMLGenerationException, URISyntaxException {
		final SAMLAttributeValueResourceContainer values = (SAMLAttributeValueResourceContainer) this.data
				.getCachedObject("SAMLAttributeResourceContainer");
		final SAMLAssertionContainer received = (SAMLAssertionContainer) this.data
				.getCachedObject(SAMLAssertionContainer.class.getSimpleName());
		if (values == null || received == null) {
			throw new SException("The transaction holds no values or no received assertion");
		}
		final WrappedSAMLAssertion base = received.getAssertions().stream().filter(WrappedSAMLAssertion::usable)
				.findFirst().orElseThrow(() -> new SException("No valid received assertion to issue a token on"));

		final SessionContext sc = new SessionContext();
		sc.setIssuerValue(this.cfg.getIssuerName());
		sc.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		sc.setPrivateKey(this.cfg.getSigner().getSigningKey());
		sc.setCertificate(this.cfg.getSigner().getSigningCertificate());
		sc.setSubject((String) values.get(TokenIssuerCfg.SAMLAssertionItems.SubjectNameIDValue.name()));
		sc.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		sc.setSubjectConfirmationData_InResponseTo(base.getAssertion().getID());
		sc.setNotBefore((DateTime) values.get("WstCreated"));
		sc.setNotOnOrAfter((DateTime) values.get("WstExpires"));
		sc.setSubjectConfirmationData_NotOnOrAfter((DateTime) values.get("WstExpires"));
		sc.setAuthInstant(base.getAssertion().getAuthnStatements().isEmpty() ? new DateTime()
				: base.getAssertion().getAuthnStatements().get(0).getAuthnInstant());
		sc.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"));
		for (final Map.Entry<String, Object> value : values.entrySet()) {
			if (value.getKey().startsWith("urn:")) {
				sc.getAttributeList().add(attribute(value.getKey(), value.getValue()));
			}
		}
		final Object department = this.data.getCachedObject("urn:department:name");
		if (department != null) {
			sc.getAttributeList().add(attribute("urn:department:name", department));
		}
		final Assertion assertion = new AssertionBuilder(sc).getAssertion();
		this.out.addLine(STLLevel.INFO, "Issued assertion " + assertion.getID() + " for " + sc.getSubject()
				+ " on assertion " + base.getAssertion().getID());
		this.out.commit();
		return assertion;
	}

	private static FixedAttribute attribute(final String name, final Object value) throws SAMLGenerationException {
		return new FixedAttribute(new Name(name), new FriendlyName(null), new NameFormat(URI_FORMAT),
				new StringAttribute(String.valueOf(value)));
	}
}
