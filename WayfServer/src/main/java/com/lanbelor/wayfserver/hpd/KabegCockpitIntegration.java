/*
 * Exchanges a SAML assertion previously issued by this server, plus a '|' separated scope, for a
 * new SAML assertion that is returned as a Base64 bearer access token. process checks its inputs,
 * verifies the incoming assertion through Utils and calls createKabegTokenFromScope. That method
 * fills a SessionContext with issuer, signing, subject and validity settings and copies the
 * attributes of the verified assertion's first attribute statement. It then adds role,
 * organization, subject and application attributes taken from the scope and hands everything to
 * AssertionBuilder. setRequest and setLog must be called before process, and checked SAML, naming,
 * scope and URI failures are recorded in the returned Token44Response.
 */
package com.lanbelor.wayfserver.hpd;

import akka.event.LoggingAdapter;

import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.SessionContext;
import com.lanbelor.saml.assertion.builders.attributes.Attribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.saml.assertion.builders.attributes.URIAttribute;
import com.lanbelor.saml.assertion.builders.statements.AnyAttribute;
import com.lanbelor.saml.assertion.builders.statements.QNameString;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.SAMLValidationException;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.actors.Rfc6749Section443;
import com.lanbelor.wayfserver.actors.WayfPageHandler;
import com.lanbelor.wayfserver.server.authorize.InvalidScopeException;
import com.lanbelor.wayfserver.server.authorize.Token44Request;
import com.lanbelor.wayfserver.server.authorize.Token44Response;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Base64;
import java.util.LinkedList;
import java.util.List;

import javax.naming.NamingException;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.joda.time.DateTime;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class KabegCockpitIntegration implements Rfc6749Section443 {
	private Token44Request request;
	private LoggingAdapter log;

	@Override
	public void setRequest(Token44Request origrequest) {
		request = origrequest;

	}

	@Override
	public Token44Response process() {
		// A missing request, assertion or scope is thrown as IllegalArgumentException and never
		// reaches the error response.
		if (request == null) {
			throw new IllegalArgumentException("No request has been passed");
		}
		log.debug("Entering the process() method");

		String assertion = request.getAssertion();
		String scope = request.getScope();
		log.debug("Using assertion {} and scope {}", assertion, scope);

		if (assertion == null) {
			throw new IllegalArgumentException("No assertion has been passed to the process method. This is required in the KABEG project");
		}
		if (scope == null) {
			throw new IllegalArgumentException("No scoper has been passed to the process method. This is required in the KABEG project");
		}
		log.debug("All the input is available, let's start the validation process");
		// The response carries the request id and is returned even when a step below fails.
		Token44Response r = new Token44Response(request.getId());

		try {
			// Only an assertion accepted here is passed on. Its subject, first subject
			// confirmation, first attribute statement and first authentication statement are all
			// read while the new token is built.
			Assertion validAssertion = Utils.verifyAssertionIssuedByMe(assertion, log);
			// The returned document is serialized, turned into bytes with the platform default
			// charset and Base64-encoded to form the access token.
			Document newAssertion = createKabegTokenFromScope(validAssertion, scope, request.getRemoteHost());

			// the access token returned to the calling party should be
			// base64
			// encoded
			r.setAccessToken(Base64.getEncoder().encodeToString(WayfPageHandler.getStringFromDoc(newAssertion).getBytes()));

			r.setTokenType("Bearer");
			// These are the same configured seconds that are used for the NotOnOrAfter values set
			// on the new assertion.
			r.setExpiresIn(WAYFCSConfiguration.getInstance().getConfiguration().getAccessTokenExpiryTime());
		} catch (GeneralSAMLException | SAMLValidationException | NamingException | InvalidScopeException e) {
			// Verification, scope and naming failures are turned into an error message that
			// includes the stack trace, and the exception is kept on the response.
			log.error("Unable to verify the assertion {}", Utils.stackTraceToString(e));
			r.setError("Unable to verify the assertion used for authenticating the token request " + Utils.stackTraceToString(e));
			r.setException(e);
		} catch (SAMLGenerationException | URISyntaxException e) {
			// Failures while building the new assertion, including a malformed URI, are reported
			// the same way; runtime exceptions such as the scope length check are not caught.
			log.error("Unable to build the assertion {}", Utils.stackTraceToString(e));
			r.setError("Unable to build the assertion {}" + Utils.stackTraceToString(e));
			r.setException(e);
		}

		return r;
	}
	/**
	 * Create a new Assertion, signed by this issuer. This is type of Assertion used by the KABEG project  <br/>
	 * The attributes of the first attribute statement of the {@code validAssertion} {@link Assertion} object will be added to the new one
	 * </br>
	 * The scope {@link String} is expected to have 7 tokens, separated with the '|' character <br/>
	 * - the role under which the user has logged in (index 0) <br/>
	 * - the organization name (index 1) and organization ID (index 2) <br/>
	 * - the subject ID (index 3) <br/>
	 * - the application name (index 6)
	 * 
	 * @param validAssertion
	 *            the previous {@link Assertion} object, used to extract some information from
	 * @param scope
	 *            the '|' separated scope values
	 * @return the owner document of the created assertion
	 * @throws SAMLGenerationException
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 */
	private Document createKabegTokenFromScope(final Assertion validAssertion, String scope, InetAddress remote) throws SAMLGenerationException, URISyntaxException,
			GeneralSAMLException, InvalidScopeException {

		log.debug("Creaing a token with the given scope {}", scope);
		WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();

		// The SessionContext gathers every setting of the new assertion, while attributeList is
		// filled step by step and attached to it just before building.
		SessionContext sc = new SessionContext();
		LinkedList<Attribute> attributeList = new LinkedList<>();

		log.debug("Adding myself as issuer");
		sc.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		// The issuer name, private key and certificate come from the server configuration, and the
		// signature and digest URIs select RSA with SHA-256 and SHA-256.
		sc.setIssuerValue(conf.getTokenIssuerName());
		sc.setPrivateKey(conf.getSignerConfiguration().getSigningKey());
		sc.setCertificate(conf.getSignerConfiguration().getSigningCertificate());
		sc.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
		sc.setDigestReferenceAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");

		log.debug("Setting the previous subject {}", validAssertion.getSubject().getNameID().getValue());
		// The new subject is the verified assertion's NameID value; this method does not compare
		// scope index 3 with it.
		sc.setSubject(validAssertion.getSubject().getNameID().getValue());

		// InResponseTo is read from the first subject confirmation, so the verified assertion must
		// have one with confirmation data, or a runtime exception escapes process.
		sc.setSubjectConfirmationData_InResponseTo(validAssertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getInResponseTo());
		// With an expiry of 3600 seconds, the confirmation and the conditions both end about one
		// hour from now; each new DateTime call reads the clock separately.
		sc.setSubjectConfirmationData_NotOnOrAfter(new DateTime().plusSeconds(conf.getAccessTokenExpiryTime()));
		sc.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");

		// conditions
		log.debug("Setting assertion conditions");
		sc.setNotBefore(new DateTime());
		sc.setNotOnOrAfter(new DateTime().plusSeconds(conf.getAccessTokenExpiryTime()));
		// The caller's address from the request becomes the subject IP, so remote must not be
		// null.
		sc.setOneTimeUse(false);
		sc.setProxyRestriction(false);
		sc.setSubjectIP(remote.getHostAddress());

		log.debug("Adding the attributes");
		List<AttributeStatement> attStmts = validAssertion.getAttributeStatements();
		// A null or empty list skips the copying, and the new assertion then carries only the
		// scope attributes.
		if (attStmts != null && !attStmts.isEmpty()) {
			// only the first statement is used
			AttributeStatement attrStatement = attStmts.get(0);

			// Every value of every attribute in that statement becomes its own FixedAttribute with
			// the attribute's name and friendly name, so a multi-valued attribute yields several
			// entries.
			attrStatement.getAttributes().stream().forEach(x -> {
				log.debug("Working on attribute {}", x.getName());
				x.getAttributeValues().stream().forEach(y -> {
					// An XSAny value with child elements yields one attribute per child; a value
					// without children uses its own text, namespace and local name.
					if (y instanceof XSAny) {
						XSAny xsAnyAttr = (XSAny) y;
						log.debug("Obtainin the first UNKNOWN XML OBJECT");

						if (!xsAnyAttr.getUnknownXMLObjects().isEmpty()) {
							xsAnyAttr.getUnknownXMLObjects().stream().forEach(z -> {
								Element el1 = z.getDOM();

								// import the element into a new namespace aware document
								DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
								dbf.setNamespaceAware(true);
								Document dd = null;
								try {
									dd = dbf.newDocumentBuilder().newDocument();
									Node impo = dd.importNode(el1, true);
									dd.appendChild(impo);
								} catch (ParserConfigurationException e1) {
									// IllegalStateException is unchecked, so a parser
									// configuration failure escapes process instead of being
									// recorded in the response.
									throw new IllegalStateException(e1);
								}
								Element root = dd.getDocumentElement();
								log.debug("OBTAINED DOM {}", WayfPageHandler.getStringFromDoc(dd));
								log.debug("OBTAINED ELEMENT: {} and value {} end", root.getLocalName(), root.getTextContent());
								// This passes no child list but does pass the text content; the
								// role attribute built below does the opposite.
								AnyAttribute anyAtt = new AnyAttribute(null, root.getTextContent(), root.getNamespaceURI(), root.getLocalName());
								FixedAttribute fa1;
								try {
									// The copied name format is kept when possible; if building
									// with it throws SAMLGenerationException, the attribute is
									// rebuilt with a null name format.
									fa1 = new FixedAttribute(new Name(x.getName()), new FriendlyName(x.getFriendlyName()), new NameFormat(
											x.getNameFormat()), anyAtt);
								} catch (SAMLGenerationException e) {
									log.warning(
											"Unable to generate the token with the attribute {}, because of {}. Adding it without nameformat",
											x.getName(), Utils.stackTraceToString(e));
									fa1 = new FixedAttribute(new Name(x.getName()), new FriendlyName(x.getFriendlyName()), null, anyAtt);
								}
								log.debug("Added the attribute with name {}", x.getName());
								attributeList.add(fa1);
							});
						} else {
							// In this branch, and for XSString values, the name format is left
							// null.
							Element el = xsAnyAttr.getDOM();
							AnyAttribute any = new AnyAttribute(null, el.getTextContent(), el.getNamespaceURI(), el.getLocalName());
							log.debug("   Single Attribute Assertion, adding {} ", el.getLocalName());
							FixedAttribute fa = new FixedAttribute(new Name(x.getName()), new FriendlyName(x.getFriendlyName()), null,
									any);
							attributeList.add(fa);
						}
					} else if (y instanceof XSString) {
						FixedAttribute fa = new FixedAttribute(new Name(x.getName()), new FriendlyName(x.getFriendlyName()), null,
								new StringAttribute(((XSString) y).getValue()));
						attributeList.add(fa);
					} else {
						// Values of any other type are logged and dropped, and processing
						// continues with the next value.
						log.error("Unknown attribute type for kabeg (IGNORING): {}", y.getClass().getName());
					}
				});
			});
		}

		log.debug("Adding the specific scope");
		// The length check runs only after the copy loop. For example, "R1|Org|1.2.3|u1|x|y|App"
		// gives role R1, organization Org, organization id 1.2.3, subject u1 and application App;
		// indices 4 and 5 are not read here.
		String[] scopeArray = scope.split("\\|");
		if (scopeArray.length != 7) {
			throw new IllegalArgumentException("Scope must contain 7 Values seperated by '|' [" + scope + "].");
		}
		// The role, organization and subject that the scope names must be those of the verified assertion
		Utils.checkScopeValues(validAssertion, scopeArray, "urn:oasis:names:tc:xacml:1.0:subject:subject-id");
		LinkedList<QNameString> roleInformation = new LinkedList<>();

		// The role becomes an HL7 v3 Role element whose code comes from scope index 0, with fixed
		// codeSystem, codeSystemName and displayName values.
		QNameString code = new QNameString(new QName("code"), scopeArray[0]);
		roleInformation.add(code);

		QNameString codeSystem = new QNameString(new QName("codeSystem"), "KABEG-CODESYSTEM");
		roleInformation.add(codeSystem);

		QNameString codeSystemName = new QNameString(new QName("codeSystemName"), "KABEG-CODESYSTEM-NAME");
		roleInformation.add(codeSystemName);

		QNameString displayName = new QNameString(new QName("displayName"), "KABEG-ROLE");
		roleInformation.add(displayName);

		FixedAttribute xuaPPRole = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:2.0:subject:role"), new FriendlyName("XUA++ Role"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "Role"));
		attributeList.add(xuaPPRole);
		// The role code is also added as an audience restriction of the new assertion.
		sc.getAudienceRestrictionList().add(scopeArray[0]);

		log.debug("Adding the organization name");
		FixedAttribute fao = new FixedAttribute(new Name("urn:oasis:names:tc:xspa:1.0:subject:organization"), new FriendlyName("XSPA Organization"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[1]));
		attributeList.add(fao);

		log.debug("Adding the organization ID");
		// The organization ID is wrapped as a URI attribute, while the organization name at index
		// 1 stays a plain string.
		FixedAttribute fao1 = new FixedAttribute(new Name("urn:oasis:names:tc:xspa:1.0:subject:organization-id"), new FriendlyName(
				"XSPA Organization ID"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new URIAttribute(scopeArray[2]));
		attributeList.add(fao1);

		log.debug("Adding the subjectid ID");
		// If the copied statement already had a subject-id attribute, the list now holds both,
		// because nothing removes duplicates.
		FixedAttribute fao2 = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"), new FriendlyName("XSPA Subject"),
				new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[3]));
		attributeList.add(fao2);

		log.debug("Adding the AppName");
		FixedAttribute fao6 = new FixedAttribute(new Name("urn:kabeg:lkh:application:name"), new FriendlyName("Application Name"), new NameFormat(
				"urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[6]));
		attributeList.add(fao6);

		// The authentication context is fixed to PreviousSession, and the instant comes from the
		// first AuthnStatement, which must exist or get(0) throws.
		sc.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"));
		sc.setAuthInstant(validAssertion.getAuthnStatements().get(0).getAuthnInstant());

		// lastly adding the AttributeList to the SessionContext
		sc.setAttributeList(attributeList);

		log.debug("Building the assertion");
		// AssertionBuilder builds the assertion from the SessionContext, including the key and
		// algorithms set above, and its owner document goes back to process for serialization.
		AssertionBuilder ab = new AssertionBuilder(sc);
		log.debug("Returning it");
		return ab.getDOM().getOwnerDocument();
	}
	@Override
	public void setLog(LoggingAdapter logger) {
		log = logger;
	}
}
