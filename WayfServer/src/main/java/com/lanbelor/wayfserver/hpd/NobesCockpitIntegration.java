/*
 * Answers a token request that carries a SAML assertion. process checks the request and verifies
 * the assertion through Utils.verifyAssertionIssuedByMe. createNobisTokenFromScope then builds a
 * new signed assertion from the verified one and from a seven-part scope, and the result is
 * returned Base64-encoded as a Bearer access token. setLog and setRequest must both be called
 * before process, since process logs right after its null check on the request. Failures of the
 * caught kinds end up as an error in the returned response; others, such as the
 * IllegalArgumentException for a scope with the wrong number of parts, leave process as
 * exceptions.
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

public class NobesCockpitIntegration implements Rfc6749Section443 {

    /**
     * Held between setRequest and process; each process call reads whatever request was set last.
     */
    private Token44Request request;
    /**
     * Has no default: a process call before setLog fails with NullPointerException at the first
     * log call.
     */
    private LoggingAdapter log;


    @Override
    public void setRequest(Token44Request origrequest) {
        request = origrequest;
    }

    @Override
    public Token44Response process() {
        // Checked before any logging, so a missing request reports IllegalArgumentException even
        // when no logger is set.
        if (request == null) {
            throw new IllegalArgumentException("No request has been passed");
        }
        log.debug("Entering the process() method");

        //retrieve the assertion and the scope from the request
        String assertion = request.getAssertion();
        String scope = request.getScope();
        log.debug("Using assertion {} and scope {}", assertion, scope);

        // Only null is rejected; an empty scope, for example, splits into a single part and is
        // then rejected by the count check in createNobisTokenFromScope.
        if (assertion == null) {
            throw new IllegalArgumentException("No assertion has been passed to the process method. This is required in the NOBES project");
        }
        if (scope == null) {
            throw new IllegalArgumentException("No scoper has been passed to the process method. This is required in the NOBES project");
        }

        log.debug("All the input is available, let's start the validation process");

        //create a response that we will send back to the other endpoint
        Token44Response response = new Token44Response(request.getId());

        try {
            // The assertion returned by verification is the source of the subject, attributes and
            // authentication instant copied below.
            Assertion validAssertion = Utils.verifyAssertionIssuedByMe(assertion, log);
            Document newAssertion = createNobisTokenFromScope(validAssertion, scope, request.getRemoteHost());
            //base64 encode the new assertion we want to create
            response.setAccessToken(Base64.getEncoder().encodeToString(WayfPageHandler.getStringFromDoc(newAssertion).getBytes()));
            // The token is sent as "Bearer". Its lifetime comes from the same configured expiry
            // that sets the assertion's NotOnOrAfter, so the two agree.
            response.setTokenType("Bearer");
            response.setExpiresIn(WAYFCSConfiguration.getInstance().getConfiguration().getAccessTokenExpiryTime());

        } catch (GeneralSAMLException | SAMLValidationException | NamingException | InvalidScopeException e) {
            // InvalidScopeException counts as a verification failure here, alongside the SAML and
            // naming errors. The caller learns of it only through the response's error and
            // exception, and the error text includes the full stack trace.
            log.error("Unable to verify the assertion {}", Utils.stackTraceToString(e));
            response.setError("Unable to verify the assertion used for authenticating the token request " + Utils.stackTraceToString(e));
            response.setException(e);
        } catch (SAMLGenerationException | URISyntaxException e) {
            // Errors from building the new assertion, or from a malformed URI, are reported the
            // same way.
            log.error("Unable to build the assertion {}", Utils.stackTraceToString(e));
            response.setError("Unable to build the assertion {}" + Utils.stackTraceToString(e));
            response.setException(e);
        }

        return response;
    }

    /**
     * Fills a fresh SessionContext in order: issuer and signing settings from the configuration,
     * then subject, confirmation and conditions, the copied attributes, the scope attributes, and
     * the authentication statement. AssertionBuilder then turns it into DOM.
     */
    private Document createNobisTokenFromScope(Assertion validAssertion, String scope, InetAddress inetAddress) throws SAMLGenerationException, URISyntaxException, GeneralSAMLException, InvalidScopeException {
        log.debug("Creaing a token with the given scope {}", scope);
        WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();


        SessionContext sessionContext = new SessionContext();
        LinkedList<Attribute> attributeList = new LinkedList<>();

        //set the basic session context information
        log.debug("Adding myself as issuer");
        // The issuer is named in the SAML 1.1 unspecified format, using the configured token
        // issuer name.
        sessionContext.setIssuerFormat("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
        sessionContext.setIssuerValue(conf.getTokenIssuerName());
        // Signed with the configured key and certificate, using RSA-SHA256 for the signature and
        // SHA-256 for the digest.
        sessionContext.setPrivateKey(conf.getSignerConfiguration().getSigningKey());
        sessionContext.setCertificate(conf.getSignerConfiguration().getSigningCertificate());
        sessionContext.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
        sessionContext.setDigestReferenceAlgorithm("http://www.w3.org/2001/04/xmlenc#sha256");

        //add the subject (which is the previops subject, could be a pseudonym or something like that)
        log.debug("Setting the previous subject {}", validAssertion.getSubject().getNameID().getValue());
        // The subject NameID is copied unchanged; an assertion lacking a subject or NameID fails
        // with NullPointerException.
        sessionContext.setSubject(validAssertion.getSubject().getNameID().getValue());

        //'borrow' part of the incoming SAML assertion
        sessionContext.setSubjectConfirmationData_InResponseTo(validAssertion.getSubject().getSubjectConfirmations().get(0).getSubjectConfirmationData().getInResponseTo());
        // InResponseTo was just copied from the first subject confirmation of the verified
        // assertion. The confirmation and the conditions both end at now plus the configured
        // expiry in seconds, but each takes its own DateTime, so they may differ by milliseconds.
        sessionContext.setSubjectConfirmationData_NotOnOrAfter(new DateTime().plusSeconds(conf.getAccessTokenExpiryTime()));
        // Bearer confirmation: whoever presents the assertion is accepted as its subject.
        sessionContext.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");


        //add the conditions
        log.debug("Setting assertion conditions");
        sessionContext.setNotBefore(new DateTime());
        sessionContext.setNotOnOrAfter(new DateTime().plusSeconds(conf.getAccessTokenExpiryTime()));
        sessionContext.setOneTimeUse(false);
        sessionContext.setProxyRestriction(false);
        // The address the request came from, in textual form, becomes the subject IP.
        sessionContext.setSubjectIP(inetAddress.getHostAddress());

        log.debug("Adding the attributes");
        //add the incoming attributes

        List<AttributeStatement> attStmts = validAssertion.getAttributeStatements();
        // Only the first attribute statement is copied; any further statements in the verified
        // assertion are dropped.
        if (attStmts != null && !attStmts.isEmpty()) {
            AttributeStatement attrStatement = attStmts.get(0);
            // Each value of each attribute becomes its own FixedAttribute, so an attribute with
            // three values appears three times under the same name.
            attrStatement.getAttributes().stream().forEach((x) -> {
                //loop in all the found attributes
                log.debug("Working on attribute {}", x.getName());
                x.getAttributeValues().stream().forEach((y) -> {
                    //add each value is added as an attribute (so there is no enumerated type, like multiple nameids
                    //must check the underlying XMLObject type
                    if (y instanceof XSAny) {
                        //we have an unknown xml object, let's see what's inside
                        XSAny xsAnyAttr = (XSAny) y;
                        log.debug("Obtainin the first UNKNOWN XML OBJECT");
                            // An XSAny value with child elements yields one attribute per child;
                            // one without children is taken as a single element in the else
                            // branch.
                            if(!xsAnyAttr.getUnknownXMLObjects().isEmpty()) {
                                xsAnyAttr.getUnknownXMLObjects().stream().forEach((z)->{

                                    //copy the element into a new document of its own
                                    Element el1 = z.getDOM();
                                    // Each child is copied into a new namespace-aware document, so
                                    // that its root reports the local name and namespace URI that
                                    // AnyAttribute takes.
                                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                                    dbf.setNamespaceAware(true);
                                    Document dd = null;
                                    try {
                                        dd = dbf.newDocumentBuilder().newDocument();
                                        // A deep import copies the whole subtree, so
                                        // getTextContent below returns the text of all its
                                        // descendants joined together.
                                        Node impo = dd.importNode(el1, true);
                                        dd.appendChild(impo);
                                    } catch (ParserConfigurationException e1) {
                                        // A checked exception can't leave the lambda, so it is
                                        // wrapped.
                                        throw new IllegalStateException(e1);
                                    }


                                    Element root = dd.getDocumentElement();
                                    log.debug("OBTAINED DOM {}", WayfPageHandler.getStringFromDoc(dd));
                                    log.debug("OBTAINED ELEMENT: {} and value {} end", root.getLocalName(), root.getTextContent());
                                    AnyAttribute anyAtt = new AnyAttribute(null, root.getTextContent(), root.getNamespaceURI(), root.getLocalName());
                                    FixedAttribute fa1;



                                    // Tries with the attribute's name format first; if
                                    // FixedAttribute rejects it, the attribute is built again with
                                    // no name format, as the warning says.
                                    try {
                                        fa1 = new FixedAttribute(
                                                new Name(x.getName()),
                                                new FriendlyName(x.getFriendlyName()),
                                                new NameFormat(x.getNameFormat()),
                                                anyAtt
                                        );
                                    } catch (SAMLGenerationException e) {
                                        log.warning("Unable to generate the token with the attribute {}, because of {}. Adding it without nameformat", x.getName() , Utils.stackTraceToString(e));
                                        fa1 = new FixedAttribute(
                                                new Name(x.getName()),
                                                new FriendlyName(x.getFriendlyName()),
                                                null,
                                                anyAtt
                                        );
                                    }
                                    log.debug("Added the attribute with name {}", x.getName());
                                    attributeList.add(fa1);

                                });
                             } else{
                            // With no children, the value's own element gives the name, namespace
                            // and text, and the name format is dropped.
                            Element el = xsAnyAttr.getDOM();
                            AnyAttribute any = new AnyAttribute(null,el.getTextContent(),el.getNamespaceURI(),el.getLocalName());
                            log.debug("   Single Attribute Assertion, adding {} ",el.getLocalName());
                            FixedAttribute fa = new FixedAttribute(new Name(x.getName()), new FriendlyName(x.getFriendlyName()), null, any);
                            attributeList.add(fa);
                        }

                    } else if (y instanceof XSString) {
                        //add as simple text attribute
                        FixedAttribute fa = new FixedAttribute(new Name(x.getName()), new FriendlyName(x.getFriendlyName()), null, new StringAttribute(((XSString) y).getValue()));
                        // Plain string values keep the name and friendly name but also lose the
                        // name format; values of any other type are logged and skipped.
                        attributeList.add(fa);
                    } else {
                        //it is something else, don't know what to do, let's log it
                        log.error("Unknown attribute type for nobis (IGNORING): {}", y.getClass().getName());
                    }
                });
            });
        }


        log.debug("Adding the specific scope");
        //scope must contain 7 values separated by '|'; the fifth one is not used
        String scopeArray[] = scope.split("\\|");
        // split drops trailing empty parts: "a|b|c|d|e|f|g" gives 7 parts and passes, while
        // "a|b|c|d|e|f|" gives 6 and is rejected.
        if (scopeArray.length != 7) {
            throw new IllegalArgumentException("Scope must contain 7 Values seperated by '|' [" + scope + "].");
        }
        // The role, organization and subject that the scope names must be those of the verified assertion
        Utils.checkScopeValues(validAssertion, scopeArray, "urn:oasis:names:tc:xacml:1.0:subject:subject-id");
        //Add the scope
        LinkedList<QNameString> roleInformation = new LinkedList<>();
        //for NOBIS PURPOSES
        QNameString code = new QNameString(new QName("code"), scopeArray[0]);
        // Index 0 is the role code; it goes into an HL7 Role element with fixed code-system and
        // display-name values, and below it is also added as an audience restriction.
        roleInformation.add(code);
        QNameString codeSystem = new QNameString(new QName("codeSystem"), "NOBIS-CODESYSTEM");
        roleInformation.add(codeSystem);
        QNameString codeSystemName = new QNameString(new QName("codeSystemName"), "NOBIS-CODESYSTEM-NAME");
        roleInformation.add(codeSystemName);
        QNameString displayName = new QNameString(new QName("displayName"), "NOBIS-ROLE");
        roleInformation.add(displayName);
        //add the role
        FixedAttribute xuaPPRole = new FixedAttribute(
                new Name("urn:oasis:names:tc:xacml:2.0:subject:role"),
                new FriendlyName("XUA++ Role"),
                new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"),
                new AnyAttribute(roleInformation, null, "urn:hl7-org:v3", "Role")
        );

        //add to the attribute list
        attributeList.add(xuaPPRole);
        //add also the scope code as audience restriction
        sessionContext.getAudienceRestrictionList().add(scopeArray[0]);


        //Add the organization name
        log.debug("Adding the organization name");
        // Indexes 1, 2 and 3 give the organization name, the organization id (as a URI value) and
        // the subject id; index 4 is never read.
        FixedAttribute fao = new FixedAttribute(new Name("urn:oasis:names:tc:xspa:1.0:subject:organization"), new FriendlyName("XSPA Organization"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[1]));
        attributeList.add(fao);
        //add the organization id
        log.debug("Adding the organization ID");
        FixedAttribute fao1 = new FixedAttribute(new Name("urn:oasis:names:tc:xspa:1.0:subject:organization-id"), new FriendlyName("XSPA Organization ID"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new URIAttribute(scopeArray[2]));
        attributeList.add(fao1);
        //add the subjectid
        log.debug("Adding the subjectid ID");
        FixedAttribute fao2 = new FixedAttribute(new Name("urn:oasis:names:tc:xacml:1.0:subject:subject-id"), new FriendlyName("XSPA Subject"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[3]));
        attributeList.add(fao2);
        //add the department
        log.debug("Adding the Department");
        // Indexes 5 and 6 give the department and application names.
        FixedAttribute fao5 = new FixedAttribute(new Name("urn:noe:lkh:department:name"), new FriendlyName("Department Name"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[5]));
        attributeList.add(fao5);
        //ADD THE APPLICATION NAME
        log.debug("Adding the AppName");
        FixedAttribute fao6 = new FixedAttribute(new Name("urn:noe:lkh:application:name"), new FriendlyName("Application Name"), new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(scopeArray[6]));
        attributeList.add(fao6);


        //Add the information about the authentication
        sessionContext.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:PreviousSession"));
        // The new assertion claims a previous session as its authentication context, with the
        // instant taken from the verified assertion's first AuthnStatement; if there is none,
        // get(0) throws IndexOutOfBoundsException.
        sessionContext.setAuthInstant(validAssertion.getAuthnStatements().get(0).getAuthnInstant());

        //finally add the attribute list to the session context
        sessionContext.setAttributeList(attributeList);

        log.debug("Building the assertion");
        //finally build the assertion with the incoming
        AssertionBuilder assertionBuilder = new AssertionBuilder(sessionContext);
        // The owner document of the built element is returned, so process serializes the whole
        // document.
        log.debug("Returning it");
        //return the full document
        return assertionBuilder.getDOM().getOwnerDocument();

    }

    /**
     * Must be called before process; the same logger also serves createNobisTokenFromScope.
     */
    @Override
    public void setLog(LoggingAdapter logger) {
        log = logger;
    }
}
