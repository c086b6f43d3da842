/*
 * Turns a token request into a new SAML assertion for the EPUT flow. setLog and setRequest must
 * both be called before process, which needs the logger and the stored request. process checks
 * that an assertion and a scope are present, has Utils verify that the assertion was issued by
 * this server, and passes it to createEPUTTokenFromScope. That method copies most attributes of
 * the verified assertion and replaces role, organization and subject data with values from the
 * seven-part scope. It builds the result with the configured issuer, key and certificate, and
 * process Base64-encodes the serialized XML as a Bearer access token.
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
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 
 * This class is responsible of producing the required tokens.
 * The scope must contain 7 values separated by '|':
 * role code, organization name, organization id, subject id, ..., ..., application name.
 * 		
 */
public class EPUTCockpitIntegration implements Rfc6749Section443
{
	private Token44Request request;
	
	private LoggingAdapter l;
	
	@Override
	public void setRequest(Token44Request origrequest)
	{
		this.request = origrequest;		
	}

	@Override
	public Token44Response process()
	{
		if (this.request == null)
			throw new IllegalArgumentException("No request has been passed");
		l.debug("Entering the process() method");
		String assertion = this.request.getAssertion();
		String scope = this.request.getScope();
		l.debug("Using assertion {} and scope {}", assertion, scope);
		if (assertion == null)
			throw new IllegalArgumentException("No assertion has been passed to the process method. This is required in the EPUT project");
		if (scope == null)
			throw new IllegalArgumentException("No scoper has been passed to the process method. This is required in the EPUT project");
		l.debug("All the input is available, let's start the validation process");
		// The response carries the request id so the caller can match it. After a caught failure
		// it is still returned, with error text and exception set instead of token fields.
		Token44Response r = new Token44Response(this.request.getId());
		try
		{
			Assertion validAssertion = Utils.verifyAssertionIssuedByMe(assertion, l);
			Document newAssertion = createEPUTTokenFromScope (validAssertion, scope, this.request.getRemoteHost());		
			// The serialized assertion XML is turned into bytes with the platform default charset,
			// then Base64-encoded to form the access token.
			r.setAccessToken(java.util.Base64.getEncoder().encodeToString(WayfPageHandler.getStringFromDoc(newAssertion).getBytes()));
			r.setTokenType("Bearer");
			// Same configured expiry that sets NotOnOrAfter inside the built assertion, so the
			// advertised lifetime matches the token's validity window.
			r.setExpiresIn(WAYFCSConfiguration.getInstance().getConfiguration().getAccessTokenExpiryTime());
		}
		catch (GeneralSAMLException| SAMLValidationException| NamingException| InvalidScopeException e)
		{
			l.error("Unable to verify the assertion {}", Utils.stackTraceToString(e));
			r.setError ("Unable to verify the assertion used for authenticating the token request " + Utils.stackTraceToString(e));
			r.setException(e);
		}
		catch (SAMLGenerationException| URISyntaxException e)
		{
			l.error("Unable to build the assertion {}", Utils.stackTraceToString(e));
			r.setError ("Unable to build the assertion {}" + Utils.stackTraceToString(e));
			r.setException(e);
		}		
		return r;
	}

	/**
	 * Issuer and signing material come from configuration, subject and authentication instant from
	 * the verified assertion, and attributes from its first attribute statement minus the
	 * scope-controlled names; scope-derived attributes are then appended. The verified assertion
	 * needs at least one subject confirmation and one authn statement, since both are read with
	 * get(0).
	 */
	private Document createEPUTTokenFromScope(final Assertion validAssertion, String scope, InetAddress inetAddress) throws SAMLGenerationException, URISyntaxException, GeneralSAMLException, InvalidScopeException
	{
		l.debug("Creaing a token with the given scope {}", scope);
		WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();
		SessionContext sc = new SessionContext();
		LinkedList <Attribute> attributeList = new LinkedList <Attribute> ();
		l.debug("Adding myself as issuer");		
		sc.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
		sc.setIssuerValue(conf.getTokenIssuerName());
		// The configured signing key and certificate, with RSA-SHA256 signature and SHA-256 digest
		// URIs, reach the builder through the session context.
		sc.setPrivateKey(conf.getSignerConfiguration().getSigningKey());
		sc.setCertificate(conf.getSignerConfiguration().getSigningCertificate());
		sc.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");	
		sc.setDigestReferenceAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");
		
		l.debug("Setting the previous subject {}", validAssertion.getSubject().getNameID().getValue());
		sc.setSubject(validAssertion.getSubject().getNameID().getValue());
		
		// InResponseTo is carried over from the first subject confirmation of the verified
		// assertion, tying the new token to the same SAML request.
		sc.setSubjectConfirmationData_InResponseTo(validAssertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getInResponseTo());
		// Each call creates a fresh DateTime, so with an expiry of 3600 the confirmation and the
		// conditions both end about one hour after this method runs.
		sc.setSubjectConfirmationData_NotOnOrAfter(new DateTime().plusSeconds(conf.getAccessTokenExpiryTime()));
		sc.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		
		l.debug("Setting assertion conditions");
		sc.setNotBefore(new DateTime());
		sc.setNotOnOrAfter(new DateTime().plusSeconds(conf.getAccessTokenExpiryTime()));
		sc.setOneTimeUse(false);
		sc.setProxyRestriction(false);
		// Records the requesting client's address, taken from the request's remote host, as the
		// subject IP.
		sc.setSubjectIP(inetAddress.getHostAddress());
		
		l.debug("Adding the attributes");
		List <AttributeStatement> attStmts = validAssertion.getAttributeStatements();
		// Only the first attribute statement is copied; with none, the token holds just the
		// scope-derived attributes added below.
		if (attStmts != null && !attStmts.isEmpty())
		{
			AttributeStatement attrStatement = attStmts.get(0);
		
			attrStatement.getAttributes().stream()
			.forEach(x-> 
			{
				l.debug("Working on attribute {}" , x.getName());
				// Four of these five names are added back from the scope further down; the xacml
				// 1.0 subject-id is not.
				if (!   /* Attributes we explicitly do NOT want to copy to the new token. 
						 * Instead, some might be used to compute the values in the scope 
						 */
						(
								x.getName().equals("urn:oasis:names:tc:xacml:2.0:subject:role")
									|| 
									x.getName().equals("urn:oasis:names:tc:xspa:1.0:subject:organization")
									||
									x.getName().equals("urn:oasis:names:tc:xspa:1.0:subject:organization-id")
									||
									x.getName().equals("urn:oasis:names:tc:xacml:1.0:subject:subject-id")
									||
									x.getName().equals("urn:oasis:names:tc:xspa:1.0:subject:subject-id")
						)
					)
				x.getAttributeValues()
				 .stream()
				 .forEach(y->
				 {
					// An XSAny value with child objects yields one attribute per child, all under
					// the source attribute's name; one without children yields a single attribute
					// from its own element.
					if (y instanceof XSAny)
					{
						XSAny xsAnyAttr = (XSAny) y;
						l.debug("Obtainin the first UNKNOWN XML OBJECT");
						if (!xsAnyAttr.getUnknownXMLObjects().isEmpty())
						{
							xsAnyAttr.getUnknownXMLObjects()
									 .stream()
									 .forEach(z->
									 {
									 		Element el1 = z.getDOM();
									 		// copy the element into a standalone document
									 		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
									 		// Namespace awareness is set before the builder is
									 		// created, because the factory applies it only to
									 		// builders made afterwards.
									 		dbf.setNamespaceAware(true);
									 		Document dd = null;
									 		try
											{
												dd = dbf.newDocumentBuilder().newDocument();
												org.w3c.dom.Node impo = dd.importNode(el1,true);
												dd.appendChild(impo);										
											}
											catch (ParserConfigurationException e1)
											{
												// The lambda cannot throw the checked parser
												// exception, so it is wrapped, and it escapes
												// process uncaught.
												throw new IllegalStateException(e1);
											}
									 		Element root = dd.getDocumentElement();
									 		l.debug("OBTAINED DOM {}", WayfPageHandler.getStringFromDoc(dd));
									 		l.debug("OBTAINED ELEMENT: {} and value {} end", root.getLocalName(), root.getTextContent());
									 		// getTextContent concatenates all descendant text, so
									 		// nested markup inside the child is flattened to text.
									 		AnyAttribute anyAtt = new AnyAttribute (null, root.getTextContent(), root.getNamespaceURI(), root.getLocalName());
									 		FixedAttribute fa1; 
									 		try
											{
												// First tries with the source NameFormat; if that
												// fails with SAMLGenerationException, the attribute
												// is rebuilt without one so the value is still kept.
												fa1 = new FixedAttribute (new Name(x.getName()), 
																		  new FriendlyName(x.getFriendlyName()),
																		  new NameFormat (x.getNameFormat()),
																		  anyAtt);
											}
											catch (SAMLGenerationException e)
											{
												l.warning("Unable to generate the token with the attribute {}, because of {}. Adding it without nameformat" , x.getName(), Utils.stackTraceToString(e));
												fa1 = new FixedAttribute (new Name(x.getName()), 
														  				  new FriendlyName(x.getFriendlyName()),
														  				  null,
														  				  anyAtt);
											}
									 		l.debug("Added the attribute with name {}" , x.getName());

									 		attributeList.add(fa1);								 		
										});
						}
						else
						{
							// No children: the value element's own text, namespace and local name
							// become the attribute, with no name format.
							Element el = xsAnyAttr.getDOM();
							AnyAttribute any = new AnyAttribute(null, el.getTextContent(), el.getNamespaceURI(), el.getLocalName());
							l.debug("   Single Attribute Assertion, adding " + el.getLocalName() + " ");
							FixedAttribute fa = new FixedAttribute (new Name(x.getName()), 
		  												  new FriendlyName(x.getFriendlyName()),
		  												  null,
		  												  any);
							attributeList.add(fa);
						}
					}
					else if (y instanceof XSString)
					{
						FixedAttribute fa = new FixedAttribute (new Name(x.getName()), 
														  new FriendlyName(x.getFriendlyName()),
														  null,
														  new StringAttribute(((XSString) y).getValue()));
						attributeList.add(fa);
					}
					else
					{
						l.error("Unknown attribute type for EPUT (IGNORING): {}", y.getClass().getName());
					}
				});
			});		
		}
		l.debug("Adding the specific scope");
		// split takes a regex, so the bar is escaped, and it drops trailing empty strings.
		// "R|Org|o1|s1|x|y|App" gives 7 parts, but "R|Org|o1|s1|x||" gives 5 and is rejected.
		// Parts 4 and 5 are not read below.
		String [] scopeArray = scope.split("\\|");
		if (scopeArray.length != 7)			
			throw new IllegalArgumentException("Scope must contain 7 Values seperated by '|' [" + scope + "].");
		// The role, organization and subject that the scope names must be those of the verified assertion
		Utils.checkScopeValues(validAssertion, scopeArray, "urn:oasis:names:tc:xspa:1.0:subject:subject-id");

		// The role becomes an HL7 Role element whose code comes from scope part 0, while the code
		// system and display name are fixed strings.
		LinkedList <QNameString> roleInformation = new LinkedList <QNameString> ();
		QNameString code = new QNameString (new QName("code"), scopeArray[0]);
		roleInformation.add(code);
		
		QNameString codeSystem = new QNameString (new QName("codeSystem"), "EPUT-CODESYSTEM");
		roleInformation.add(codeSystem);
		
		QNameString codeSystemName = new QNameString (new QName("codeSystemName"), "EPUT-CODESYSTEM-NAME");
		roleInformation.add(codeSystemName);

		QNameString displayName = new QNameString (new QName("displayName"), "EPUT-ROLE");
		roleInformation.add(displayName);

		FixedAttribute xuaPPRole = new FixedAttribute (new Name("urn:oasis:names:tc:xacml:2.0:subject:role"), 
									  				   new FriendlyName ("XUA++ Role"),
									  				   new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
									  				   new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "Role"));
		attributeList.add(xuaPPRole);
		
		// The audience is the organization id from scope part 2, the same value placed in the
		// organization-id attribute.
		sc.getAudienceRestrictionList().add(scopeArray[2]);
		
		l.debug("Adding the organization name");
		// Scope part 1 becomes the organization, part 3 the subject id and part 6 the application
		// name. The organization id is typed as a URI, while the others are strings.
		FixedAttribute fao = new FixedAttribute (new Name("urn:oasis:names:tc:xspa:1.0:subject:organization"), 
											     new FriendlyName("XSPA Organization"),
											     new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
											     new StringAttribute(scopeArray[1]));
		attributeList.add(fao);

		l.debug("Adding the organization ID");
		FixedAttribute fao1 = new FixedAttribute (new Name("urn:oasis:names:tc:xspa:1.0:subject:organization-id"), 
											     new FriendlyName("XSPA Organization ID"),
											     new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
											     new URIAttribute (scopeArray[2]));
		attributeList.add(fao1);
		
		l.debug("Adding the subjectid ID");
		FixedAttribute fao2 = new FixedAttribute (new Name("urn:oasis:names:tc:xspa:1.0:subject:subject-id"), 
											     new FriendlyName("XSPA Subject"),
											     new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
											     new StringAttribute (scopeArray[3]));
		attributeList.add(fao2);

		l.debug("Adding the AppName");
		FixedAttribute fao6 = new FixedAttribute (new Name("urn:eput:application:name"), 
											     new FriendlyName("Application Name"),
											     new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
											     new StringAttribute (scopeArray[6]));
		attributeList.add(fao6);
		
		// PreviousSession marks that the user authenticated earlier; the instant comes from the
		// first authn statement of the verified assertion.
		sc.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"));
		sc.setAuthInstant(validAssertion.getAuthnStatements().get(0).getAuthnInstant());
		sc.setAttributeList(attributeList);
		l.debug("Building the assertion");
		AssertionBuilder ab = new AssertionBuilder(sc);
		l.debug("Returning it");
		return ab.getDOM().getOwnerDocument();
	}

	@Override
	public void setLog(LoggingAdapter logger)
	{
		this.l = logger;
	}
}
