/*
 * Token helpers: they tell a JWT apart from a SAML Assertion, build a SAML logout request element
 * and create SAML objects by class. The static block sets up the shared parser pool and OpenSAML
 * once, when the class loads, before any method can run. An initialization failure is only
 * printed, so the class still loads and later parsing may fail instead.
 */
package com.lanbelor.wayfserver.actors;

import akka.event.LoggingAdapter;

import com.auth0.jwt.JWT;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.AuthnRequestBuilderImpl;
import com.lanbelor.saml.assertion.builders.GeneralSAMLException;
import com.lanbelor.saml.assertion.builders.SingleLogoutBuilder;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;

import java.io.StringReader;
import java.util.Base64;

import net.shibboleth.utilities.java.support.component.ComponentInitializationException;
import net.shibboleth.utilities.java.support.xml.BasicParserPool;
import net.shibboleth.utilities.java.support.xml.XMLParserException;

import org.joda.time.DateTime;
import org.opensaml.core.config.InitializationException;
import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class DispatcherUtils {
	/**
	 * Shared by every guessTokenType call and initialized once in the static block below.
	 */
	private final static BasicParserPool bpp;
	
	static {
		bpp = new BasicParserPool();
		if (! bpp.isInitialized()) {
			
			try {
				bpp.initialize();
			} catch (ComponentInitializationException e) {
				e.printStackTrace();
			}
		}
		
		try {
			InitializationService.initialize();
		} catch (InitializationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tries JWT decoding first and falls back to SAML: the token is MIME-Base64 decoded, parsed as
	 * XML and unmarshalled. The result is returned only when the root is an Assertion. Bad Base64,
	 * unparseable XML or any other root type yields null, so callers must test the result with
	 * instanceof.
	 */
	public static Object guessTokenType(String token, LoggingAdapter log) {
		try {
			return JWT.decode(token);
		} catch (JWTDecodeException e) {
			log.debug("Invalid token received, unable to decode {} because of {} ", e.getMessage(), e.getCause());
			/* We assume that this is the SAML token and we need to parse it */
			try {
				// The MIME decoder skips characters outside the Base64 alphabet, so line breaks
				// inside the token are tolerated.
				Document dom = bpp.parse(new StringReader(new String(Base64.getMimeDecoder().decode(token))));
				XMLObject obj = SAML2Utilities.fromElement(dom.getDocumentElement());
				if (obj instanceof Assertion)
					return obj;
				else {
					// Caught by the catch just below, so a SAML object that is not an Assertion
					// also ends as null.
					throw new GeneralSAMLException("The object is of type " + obj.getClass().getName());
				}
					
			} catch (XMLParserException | GeneralSAMLException | IllegalArgumentException e1) {
				log.debug("Invalid Token type received. It is not even a SAML {}", e1);
			}
			return null;
		}
	}

	public static Element createSlo(String nameID, String sessionIndex, String consent, String destination,
			String issuerString) {
		WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();
		SingleLogoutBuilder builder = new SingleLogoutBuilder();
		// Expiry is now plus the configured access-token lifetime in seconds; for example, 3600
		// gives one hour from now.
		DateTime notOnOrAfter = new DateTime().plusSeconds(conf.getAccessTokenExpiryTime());
		String reason = "urn:oasis:names:tc:SAML:2.0:logout:user";
		conf.getSignerConfiguration().getSigningCertificate();
		conf.getSignerConfiguration().getSigningKey();
		try {
			LogoutRequest logoutRequest = builder.createLogoutRequest(null, null, notOnOrAfter, reason, nameID,
					sessionIndex, consent, destination, issuerString);
			return logoutRequest.getDOM();
		} catch (IllegalAccessException | NoSuchFieldException e) {
			// Reflective failures are rethrown unchecked, so callers get an IllegalStateException
			// that wraps the cause.
			throw new IllegalStateException(e);
		}
	}

	public static <T> T buildSamlObject(Class<T> clazz) throws IllegalAccessException, NoSuchFieldException {
		return (T) AuthnRequestBuilderImpl.buildSAMLObject(clazz);
	}
}
