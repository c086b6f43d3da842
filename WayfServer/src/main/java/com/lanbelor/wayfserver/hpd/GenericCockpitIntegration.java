/*
 * Exchanges a SAML assertion previously issued by this server, plus a '|' separated scope, for a
 * new SAML assertion that is returned as a Base64 bearer access token. A caller sets the request
 * and the logger, then calls process. process checks the inputs, verifies the incoming assertion
 * through Utils and delegates to createTokenFromScope. That method checks the scope against the
 * verified assertion and places the scope values and validity times in a transaction cache,
 * together with the wrapped original assertion. TokenIssuerUtil then builds the new assertion from
 * the "GenericWayfSAML" issuer configuration, and checked failures are reported inside the
 * returned Token44Response instead of being thrown.
 */
package com.lanbelor.wayfserver.hpd;

import akka.event.LoggingAdapter;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.attributes.SAMLGenerationException;
import com.lanbelor.security.soap.wsse11.saml.processor.validation.SAMLValidationException;
import com.lanbelor.susi.core.SUSICfgAccess;
import com.lanbelor.susi.core.SusiCfg;
import com.lanbelor.susi.core.service.transaction.SusiTransactionData;
import com.lanbelor.susi.core.service.transaction.SusiTransactionDataImpl;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.susi.security.saml.SAMLAssertionContainer;
import com.lanbelor.susi.security.saml.SAMLAttributeValueResourceContainer;
import com.lanbelor.susi.security.saml.TokenIssuerUtil;
import com.lanbelor.susi.security.saml.WrappedSAMLAssertion;
import com.lanbelor.translog.log.msg.STLSysOut;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfserver.Utils;
import com.lanbelor.wayfserver.actors.Rfc6749Section443;
import com.lanbelor.wayfserver.actors.WayfPageHandler;
import com.lanbelor.wayfserver.server.authorize.InvalidScopeException;
import com.lanbelor.wayfserver.server.authorize.Token44Request;
import com.lanbelor.wayfserver.server.authorize.Token44Response;

import java.net.InetAddress;
import java.net.URISyntaxException;
import java.util.Base64;

import javax.naming.NamingException;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;
import org.w3c.dom.Document;

/**
 * Each instance keeps per-request state in two fields, so setRequest and setLog must both be
 * called before process, which dereferences both.
 */
public class GenericCockpitIntegration implements Rfc6749Section443 {
	private Token44Request request;
	private LoggingAdapter log;

	@Override
	public void setRequest(Token44Request origrequest) {
		request = origrequest;

	}

	@Override
	public Token44Response process() {
		// A missing request, assertion or scope is thrown to the caller as
		// IllegalArgumentException; none of these cases produces an error response.
		if (request == null) {
			throw new IllegalArgumentException("No request has been passed");
		}
		log.debug("Entering the process() method in " + GenericCockpitIntegration.class.getSimpleName());

		String assertion = request.getAssertion();
		String scope = request.getScope();
		log.debug("Using assertion {} and scope {}", assertion, scope);

		if (assertion == null) {
			throw new IllegalArgumentException("No assertion has been passed to the process method");
		}
		if (scope == null) {
			throw new IllegalArgumentException("No scope has been passed to the process method");
		}
		log.debug("All the input is available, let's start the validation process");
		// The response echoes the request id and is returned whether or not the steps below
		// succeed.
		Token44Response r = new Token44Response(request.getId());

		try {
			// A failure here or in createTokenFromScope skips the token fields below, so the
			// response holds only the error set by one of the catch blocks.
			Assertion validAssertion = Utils.verifyAssertionIssuedByMe(assertion, log);
			// The returned document is serialized, turned into bytes with the platform default
			// charset and then Base64-encoded to form the access token.
			Document newAssertion = createTokenFromScope(validAssertion, scope, request.getRemoteHost());

			// the access token returned to the calling party should be
			// base64
			// encoded
			r.setAccessToken(Base64.getEncoder().encodeToString(WayfPageHandler.getStringFromDoc(newAssertion).getBytes()));

			r.setTokenType("Bearer");
			// This reads the same expiry setting that createTokenFromScope uses for WstExpires, so
			// the reported lifetime in seconds matches the assertion's window.
			r.setExpiresIn(WAYFCSConfiguration.getInstance().getConfiguration().getAccessTokenExpiryTime());
		} catch (GeneralSAMLException | SAMLValidationException | NamingException | InvalidScopeException e) {
			// The stack trace text is written to the log and also into the response's error field,
			// and the exception object itself is kept on the response.
			log.error("Unable to verify the assertion {}", Utils.stackTraceToString(e));
			r.setError("Unable to verify the assertion used for authenticating the token request " + Utils.stackTraceToString(e));
			r.setException(e);
		} catch (SAMLGenerationException | URISyntaxException e) {
			log.error("Unable to build the assertion {}", Utils.stackTraceToString(e));
			r.setError("Unable to build the assertion {}" + Utils.stackTraceToString(e));
			r.setException(e);
		} catch (SException | CodeSystemException e) {
			log.error("Unable to build the assertion {}", Utils.stackTraceToString(e));
			r.setError("Unable to build the assertion {}" + Utils.stackTraceToString(e));
			r.setException(e);
		}

		return r;
	}
	/**
	 * Create a new Assertion with the token issuer, based on the given {@link Assertion} and the scope.<br/>
	 * The scope {@link String} is expected to have 7 tokens, separated with the '|' character.
	 * 
	 * @param validAssertion
	 *            the previous {@link Assertion} object, used to extract some information from
	 * @param scope
	 *            the '|' separated scope values
	 * @return the owner document of the created assertion
	 * @throws SAMLGenerationException
	 * @throws URISyntaxException
	 * @throws GeneralSAMLException
	 * @throws CodeSystemException 
	 * @throws SException 
	 */
	private Document createTokenFromScope(final Assertion validAssertion, String scope, InetAddress remote) throws SAMLGenerationException, URISyntaxException,  GeneralSAMLException, InvalidScopeException, CodeSystemException, SException {
		// One STLSysOut instance is shared by the wrapped assertion and by the TokenIssuerUtil
		// below.
		STLSysOut out = new STLSysOut();
		WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();

		log.debug("Creaing a token with the given scope {}", scope);

		SusiCfg tokenConfiguration = (SusiCfg) new SUSICfgAccess("TokenClient").cs();
		// The issuer settings come from the "TokenClient" configuration and are looked up under
		// the "GenericWayfSAML" key.
		TokenIssuerCfg issuerCfg = tokenConfiguration.getCINotNull("GenericWayfSAML");

		// String.split drops trailing empty fields, so "r|o|1|u|x|d|" yields 6 elements and is
		// rejected; this IllegalArgumentException is not caught by process and reaches its caller.
		String[] scopeArray = scope.split("\\|");
		if (scopeArray.length != 7) {
			throw new IllegalArgumentException("Scope must contain 7 Values seperated by '|' [" + scope + "].");
		}
		// The role, organization and subject that the scope names must be those of the verified assertion
		Utils.checkScopeValues(validAssertion, scopeArray, "urn:oasis:names:tc:xacml:1.0:subject:subject-id");
		// The subject id also becomes the subject of the new assertion
		if (!scopeArray[3].equals(validAssertion.getSubject().getNameID().getValue())) {
			// Throwing InvalidScopeException instead of IllegalArgumentException lets process
			// report this as a verification failure in the response.
			throw new InvalidScopeException("The scope gives " + scopeArray[3] + " as subject, which is not the subject of the assertion");
		}

		log.info("Adding scope values to SAMLAttributeResourceContainer");
		SAMLAttributeValueResourceContainer resourceContainer = new SAMLAttributeValueResourceContainer();

		log.debug("Adding the subject name ID: " + scopeArray[3]);
		// Index 3 is stored twice, as the subject NameID and as the subject-id attribute; index 4
		// is not read in this method.
		resourceContainer.put(TokenIssuerCfg.SAMLAssertionItems.SubjectNameIDValue.name(), scopeArray[3]);
		// for now they use the same
		log.debug("Adding the subject ID: " + scopeArray[3]);
		resourceContainer.put("urn:oasis:names:tc:xacml:1.0:subject:subject-id", scopeArray[3]);
		log.debug("Adding the organization name: " + scopeArray[1]);
		resourceContainer.put("urn:oasis:names:tc:xspa:1.0:subject:organization", scopeArray[1]);

		log.debug("Adding the organization ID: " + scopeArray[2]);
		resourceContainer.put("urn:oasis:names:tc:xspa:1.0:subject:organization-id", scopeArray[2]);

		log.debug("Adding the role: " + scopeArray[0]);
		resourceContainer.put("urn:oasis:names:tc:xacml:2.0:subject:role", scopeArray[0]);

		log.debug("Adding the application name: " + scopeArray[6]);
		resourceContainer.put("urn:application:name", scopeArray[6]);

		// Two separate DateTime calls are made, so with an expiry of 3600 the WstExpires value is
		// one hour after a moment slightly later than WstCreated.
		DateTime created = new DateTime();
		log.debug("Adding the created time: " + created);
		resourceContainer.put("WstCreated", created);

		DateTime expired = new DateTime().plusSeconds(conf.getAccessTokenExpiryTime());
		log.debug("Adding the expired time: " + expired);
		resourceContainer.put("WstExpires", expired);

		log.debug("setting wrappedSamlAssertion to be valid, validated and recievedFromSTS so it can be handled by TokenIssuer");
		// The original assertion has already passed verifyAssertionIssuedByMe in process before
		// this runs, and these flags record that for whatever reads the container.
		WrappedSAMLAssertion wrappedSAMLAssertion = new WrappedSAMLAssertion(validAssertion, out);
		wrappedSAMLAssertion.validated(true);
		wrappedSAMLAssertion.valid(true);
		wrappedSAMLAssertion.receivedFromSTS(true);
		SAMLAssertionContainer container = new SAMLAssertionContainer();
		container.add(wrappedSAMLAssertion);

		// Create the data cache
		SusiTransactionData data = new SusiTransactionDataImpl() {
		};
		// the object should now contain the SAMLAttributeResourceContainer, SAMLAssertionContainer.
		data.storeCachedObject("SAMLAttributeResourceContainer", resourceContainer);
		// The assertion container is keyed by its simple class name, while the attribute container
		// is keyed by a literal string.
		data.storeCachedObject(SAMLAssertionContainer.class.getSimpleName(), container);

		// The department, scope index 5, goes straight into the transaction cache rather than into
		// the attribute container.
		String department = scopeArray[5];
		log.debug("Adding the department name: " + department);
		data.storeCachedObject("urn:department:name", department);
		log.debug("stored all the required data in the transaction cache");

		// TokenIssuerUtil receives only the issuer configuration and the cache filled above, so
		// everything the new assertion needs must be stored in data before this call.
		TokenIssuerUtil issuer = new TokenIssuerUtil(issuerCfg, data ,out);
		log.debug("passed the values to the TokenIssueUtil, you should now see the generated assertion");

		// The DOM of the created assertion is returned as its whole owner document, which process
		// then serializes.
		return issuer.createAssertion().getDOM().getOwnerDocument();
	}
	@Override
	public void setLog(LoggingAdapter logger) {
		log = logger;
	}
}
