/*
 * Stand-in for a foreign identity provider (a sign-in service) that signs in the one user of its
 * settings:
 *  - OpenID Connect: GET /oidc/authorize answers the redirect_uri with a fresh code and the state;
 *    POST /oidc/token exchanges a code it issued, for its client, for a JWT signed with its key
 *    (under access_token or id_token, as its settings say);
 *  - SAML2: POST /saml/sso reads the AuthnRequest and answers with a page that posts a signed
 *    Response with one signed Assertion for the user to the request's AssertionConsumerServiceURL.
 * Tokens and assertions are built and signed with the JWT and SAML stand-ins.
 */
package standin;

import com.lanbelor.jwtutils.builders.JWTBuilder;
import com.lanbelor.jwtutils.builders.JWTFixedAttribute;
import com.lanbelor.jwtutils.builders.RSACredentials;
import com.lanbelor.jwtutils.builders.SessionContext;
import com.lanbelor.saml.SAML2Utilities;
import com.lanbelor.saml.assertion.builders.AssertionBuilder;
import com.lanbelor.saml.assertion.builders.AuthnRequestBuilderImpl;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FriendlyName;
import com.lanbelor.saml.assertion.builders.attributes.Name;
import com.lanbelor.saml.assertion.builders.attributes.NameFormat;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.wayfconfiguration.cs.XmlNode;
import com.lanbelor.wayfconfiguration.cs.interfaces.SignerConfiguration;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.apache.commons.codec.binary.Hex;
import org.joda.time.DateTime;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ForeignIdentityProvider {
	private static final SecureRandom RANDOM = new SecureRandom();
	private final XmlNode settings;
	private final SignerConfiguration signer;
	private final String issuer;
	private final int lifetime;
	/** The redirect_uri of each code issued and not yet exchanged. */
	private final Map<String, String> codes = new ConcurrentHashMap<>();

	public ForeignIdentityProvider(final XmlNode settings) throws IOException {
		this.settings = settings;
		this.signer = new SignerConfiguration(settings.child("signerConfiguration"));
		this.issuer = settings.text("issuer");
		this.lifetime = settings.integer("tokenLifetime", 300);
		final HttpServer server = StandIns.server(settings);
		server.createContext("/oidc/authorize", this::authorize);
		server.createContext("/oidc/token", this::token);
		server.createContext("/saml/sso", this::sso);
	}

	private void authorize(final HttpExchange exchange) throws IOException {
		final Map<String, String> p = StandIns.parameters(exchange);
		final String redirectUri = p.get("redirect_uri");
		final String query = redirectUri.contains("?") ? "&" : "?";
		final String state = p.containsKey("state") ? "&state=" + URLEncoder.encode(p.get("state"), StandardCharsets.UTF_8) : "";
		// An unknown client_id is answered by a redirect to whatever redirect_uri came with the
		// request, and that redirect_uri is never compared with a registered one; under OAuth 2.0
		// a provider shows such errors to the user itself rather than redirecting.
		if (!this.settings.text("clientId").equals(p.get("client_id"))) {
			StandIns.redirect(exchange, redirectUri + query + "error=unauthorized_client" + state);
		} else if (!"code".equals(p.get("response_type"))) {
			StandIns.redirect(exchange, redirectUri + query + "error=unsupported_response_type" + state);
		} else {
			// In standard base64, as some providers issue them: it ends with "=" and may hold "+" and "/"
			final byte[] bytes = new byte[16];
			RANDOM.nextBytes(bytes);
			final String code = Base64.getEncoder().encodeToString(bytes);
			// A code stays valid until it is exchanged, with no time limit, whereas OAuth 2.0 has
			// authorization codes expire shortly after they are issued.
			this.codes.put(code, redirectUri);
			StandIns.redirect(exchange, redirectUri + query + "code=" + URLEncoder.encode(code, StandardCharsets.UTF_8) + state);
		}
	}

	private void token(final HttpExchange exchange) throws IOException {
		final Map<String, String> p = StandIns.parameters(exchange);
		if (!this.settings.text("clientId").equals(p.get("client_id")) || !this.settings.text("clientSecret").equals(p.get("client_secret"))) {
			error(exchange, 401, "invalid_client", "Unknown client or wrong secret");
		} else if (!"authorization_code".equals(p.get("grant_type"))) {
			error(exchange, 400, "unsupported_grant_type", "Only authorization_code is supported");
		} else {
			final String redirectUri = p.get("code") == null ? null : this.codes.remove(p.get("code"));
			if (redirectUri == null || !redirectUri.equals(p.get("redirect_uri"))) {
				error(exchange, 400, "invalid_grant", "The code was not issued here, was used already or was issued for another redirect_uri");
			} else {
				// Only the single token named by tokenName is returned; an OAuth 2.0 token
				// response always carries access_token, and an OpenID Connect response adds
				// id_token beside it.
				StandIns.respond(exchange, 200, "application/json", "{\"" + this.settings.text("tokenName") + "\":\"" + jwt()
						+ "\",\"token_type\":\"Bearer\",\"expires_in\":" + this.lifetime + "}");
			}
		}
	}

	private static void error(final HttpExchange exchange, final int status, final String error, final String description)
			throws IOException {
		StandIns.respond(exchange, status, "application/json", "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}");
	}

	/** A JWT for the user, with the claims of the settings. */
	private String jwt() {
		final SessionContext ctx = new SessionContext();
		final XmlNode user = this.settings.child("user");
		final Date now = new Date();
		ctx.setIssuer(Optional.of(this.issuer));
		ctx.setSubject(Optional.of(user.text("subject")));
		ctx.setAudience(Optional.of(this.settings.text("clientId")));
		ctx.setIssuedAt(Optional.of(now));
		ctx.setNotBefore(Optional.of(now));
		ctx.setExpirationTime(Optional.of(new Date(now.getTime() + this.lifetime * 1000L)));
		ctx.setJwtId(Optional.of(random()));
		user.children("claim").forEach(c -> ctx.getAttributes().add(new JWTFixedAttribute(c.attribute("name"), c.text())));
		ctx.setCredentials(new RSACredentials(this.signer.getSigningCertificate(), this.signer.getSigningKey()));
		return new JWTBuilder(ctx).getJwt();
	}

	private void sso(final HttpExchange exchange) throws IOException {
		final Map<String, String> p = StandIns.parameters(exchange);
		try {
			final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			// Only the HTTP-POST binding is read, because the request is decoded as plain base64;
			// a deflated request from the HTTP-Redirect binding fails to parse and gets the 400
			// answer below.
			final Document doc = dbf.newDocumentBuilder()
					.parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(p.get("SAMLRequest"))));
			final AuthnRequest request = (AuthnRequest) SAML2Utilities.fromElement(doc.getDocumentElement());
			final Element response = response(request);
			final String xml = SerializeSupport.nodeToString(response);
			// The form posts to the AssertionConsumerServiceURL named in the request as it stands,
			// whereas a SAML identity provider takes that URL from the requester's metadata or
			// checks it against them.
			StandIns.respond(exchange, 200, "text/html;charset=UTF-8", "<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">"
					+ "<form method=\"post\" action=\"" + request.getAssertionConsumerServiceURL() + "\">"
					+ "<input type=\"hidden\" name=\"SAMLResponse\" value=\"" + Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)) + "\">"
					+ "<input type=\"hidden\" name=\"RelayState\" value=\"" + p.getOrDefault("RelayState", "") + "\">"
					+ "<noscript><input type=\"submit\" value=\"Continue\"></noscript></form></body></html>");
		} catch (final Exception e) {
			StandIns.respond(exchange, 400, "text/plain", "Unable to answer the AuthnRequest: " + e);
		}
	}

	/** A signed Response to the request with one signed Assertion for the user. */
	private Element response(final AuthnRequest request) throws Exception {
		final com.lanbelor.saml.assertion.builders.SessionContext ctx = new com.lanbelor.saml.assertion.builders.SessionContext();
		final XmlNode user = this.settings.child("user");
		final DateTime now = new DateTime();
		ctx.setIssuerValue(this.issuer);
		ctx.setIssuerFormat("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
		ctx.setPrivateKey(this.signer.getSigningKey());
		ctx.setCertificate(this.signer.getSigningCertificate());
		ctx.setSubject(user.text("subject"));
		ctx.setSubjectConfirmationMethod("urn:oasis:names:tc:SAML:2.0:cm:bearer");
		ctx.setSubjectConfirmationData_InResponseTo(request.getID());
		ctx.setSubjectConfirmationData_NotOnOrAfter(now.plusSeconds(this.lifetime));
		ctx.setNotBefore(now);
		ctx.setNotOnOrAfter(now.plusSeconds(this.lifetime));
		ctx.getAudienceRestrictionList().add(request.getIssuer().getValue());
		ctx.setAuthInstant(now);
		ctx.setSessionIndex(random());
		ctx.setAuthenticationContextClassRef(new URI("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport"));
		for (final XmlNode attribute : user.children("attribute")) {
			ctx.getAttributeList().add(new FixedAttribute(new Name(attribute.attribute("name")), new FriendlyName(null),
					new NameFormat("urn:oasis:names:tc:SAML:2.0:attrname-format:uri"), new StringAttribute(attribute.text())));
		}
		final AssertionBuilder assertion = new AssertionBuilder(ctx);

		final Response response = AuthnRequestBuilderImpl.buildSAMLObject(Response.class);
		response.setID("_" + random());
		response.setVersion(SAMLVersion.VERSION_20);
		response.setIssueInstant(now);
		response.setInResponseTo(request.getID());
		response.setDestination(request.getAssertionConsumerServiceURL());
		final Issuer responseIssuer = AuthnRequestBuilderImpl.buildSAMLObject(Issuer.class);
		responseIssuer.setValue(this.issuer);
		response.setIssuer(responseIssuer);
		final Status status = AuthnRequestBuilderImpl.buildSAMLObject(Status.class);
		final StatusCode code = AuthnRequestBuilderImpl.buildSAMLObject(StatusCode.class);
		code.setValue(StatusCode.SUCCESS);
		status.setStatusCode(code);
		response.setStatus(status);
		response.getAssertions().add(assertion.getAssertion());

		return AuthnRequestBuilderImpl.sign(response, this.signer.getSigningCertificate(), this.signer.getSigningKey(), null, null);
	}

	private static String random() {
		final byte[] bytes = new byte[15];
		RANDOM.nextBytes(bytes);
		return Hex.encodeHexString(bytes);
	}
}
