/*
 * Deploys the WAYF once with its sample configuration and drives it over HTTP the way a client, a
 * browser and the identity providers would. It covers the authorize endpoint and its errors, the
 * WAYF page's links, the internal provider's registration and sign-in, the token endpoint, OIDC
 * and SAML sign-ins through the providers on other ports, the section 4.4 exchange, logout, HTTPS,
 * error pages and the idp/redirect forwarder. Most tests chain Wayf's static helpers, each result
 * feeding the next, and end with a JWT or SAML assertion checked against the signer certificate.
 */
package com.lanbelor.wayfserver.it;

import static com.lanbelor.wayfserver.it.Wayf.BASE;
import static com.lanbelor.wayfserver.it.Wayf.CLIENT_REDIRECT;
import static com.lanbelor.wayfserver.it.Wayf.INTERNAL;
import static com.lanbelor.wayfserver.it.Wayf.OIDC;
import static com.lanbelor.wayfserver.it.Wayf.SAML;
import static com.lanbelor.wayfserver.it.Wayf.assertContains;
import static com.lanbelor.wayfserver.it.Wayf.assertion;
import static com.lanbelor.wayfserver.it.Wayf.form;
import static com.lanbelor.wayfserver.it.Wayf.get;
import static com.lanbelor.wayfserver.it.Wayf.link;
import static com.lanbelor.wayfserver.it.Wayf.parameter;
import static com.lanbelor.wayfserver.it.Wayf.post;
import static com.lanbelor.wayfserver.it.Wayf.redirect;
import static com.lanbelor.wayfserver.it.Wayf.signInSaml;
import static com.lanbelor.wayfserver.it.Wayf.storedAssertions;
import static com.lanbelor.wayfserver.it.Wayf.submit;
import static com.lanbelor.wayfserver.it.Wayf.token;
import static com.lanbelor.wayfserver.it.Wayf.values;
import static com.lanbelor.wayfserver.it.Wayf.wayfPage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml.saml2.core.Assertion;

/** The jobs of the WAYF with the sample configuration, as it runs in WildFly. */
public class SampleConfigurationIT {
	/**
	 * Seven fields split by |. The exchange test expects the second field as the organization, the
	 * fourth as the NameID and the sixth as the department in the new assertion. It is refused
	 * when the first or fourth field changes or the seventh is dropped.
	 */
	private static final String SCOPE = "doctor|Example Hospital|urn:oid:1.2.3|jdoe|unused|cardiology|viewer";

	/**
	 * Runs once for the class, so all tests share one deployment and whatever it has stored; this
	 * is why the internal sign-in test makes a fresh user name.
	 */
	@BeforeClass
	public static void deploy() throws Exception {
		Wayf.deploy();
	}

	@Test
	public void authorizeSendsTheUserToTheWayfPageOrAnswersInvalidRequest() throws Exception {
		final String authorize = BASE + "/oidc/authorize?client_id=sample&state=s1";
		// A request with response_type=code and the registered redirect_uri goes on to the WAYF
		// page, with a state in its query.
		assertTrue(redirect(get(authorize + "&response_type=code&redirect_uri=" + CLIENT_REDIRECT)).startsWith(BASE + "/wayf?state="));

		// With the registered redirect_uri, a wrong response_type is reported to the client. With
		// an unregistered redirect_uri, with or without a wrong type, the error stays on the
		// WAYF's own error page.
		final String wrongType = redirect(get(authorize + "&response_type=token&redirect_uri=" + CLIENT_REDIRECT));
		assertTrue(wrongType, wrongType.startsWith(CLIENT_REDIRECT + "?error=invalid_request"));
		final String wrongTypeAndUri = redirect(get(authorize + "&response_type=token&redirect_uri=http://127.0.0.1:9999/elsewhere"));
		assertTrue(wrongTypeAndUri, wrongTypeAndUri.startsWith(BASE + "/errorPage?error=invalid_request"));
		final String wrongUri = redirect(get(authorize + "&response_type=code&redirect_uri=http://127.0.0.1:9999/elsewhere"));
		assertTrue(wrongUri, wrongUri.startsWith(BASE + "/errorPage?error=invalid_request"));
		// The client's state s1 is passed back even on the error page.
		assertEquals("s1", parameter(wrongUri, "state"));
	}

	@Test
	public void wayfPageLinksEachConfiguredIdentityProvider() throws Exception {
		final String page = wayfPage("s1");
		final String internal = link(page, INTERNAL);
		// The internal provider's link must send the code back to the WAYF's /redirectAuthorize,
		// not to the client.
		assertTrue(internal, internal.startsWith(BASE + "/idp?client_id=wayf&response_type=code&redirect_uri="));
		assertEquals(BASE + "/redirectAuthorize", parameter(internal, "redirect_uri"));
		assertTrue(link(page, OIDC).startsWith("http://127.0.0.1:9180/oidc/authorize?client_id=wayf&"));
		assertTrue(link(page, SAML).startsWith(BASE + "/saml20/requester?state="));
	}

	@Test
	public void internalIdentityProviderRegistersAndSignsInUsers() throws Exception {
		// A random name lets the test run again against the same deployment; the log check below
		// also relies on the name being unique.
		final String user = "user-" + UUID.randomUUID();
		assertContains(get(BASE + "/idp/newuser").body(), "action=\"/idp/register\"");
		final HttpResponse<String> registered = post(BASE + "/idp/register",
				form("username", user, "password", "pw", "email", user + "@example.org", "role", "nurse"), null);
		assertEquals(200, registered.statusCode());

		final String login = link(wayfPage("s1"), INTERNAL);
		assertContains(get(login).body(), "method=\"post\" action=\"/idp/login\"");
		// The query of the link holds the request fields that login() copies into the sign-in
		// form.
		final String query = login.substring(login.indexOf('?') + 1);
		final String wrong = "wrong-" + UUID.randomUUID();
		// A wrong password is refused with 403. The log must name the user but never hold the
		// password tried, which is why the password is random too.
		assertEquals(403, post(BASE + "/idp/login", login(user, wrong, query, null), null).statusCode());
		// waitFor polls because the log line may be written after the response.
		Wayf.waitFor(() -> Files.readString(Path.of("target/wildfly.log")).contains(user), "the refused sign-in in the log");
		assertFalse("the password is in the log", Files.readString(Path.of("target/wildfly.log")).contains(wrong));
		// GET is refused with 405, so credentials are not taken from a URL.
		assertEquals(405, get(BASE + "/idp/login?username=" + user + "&password=pw&" + query).statusCode());
		// The right password with an unregistered redirect_uri still ends on the error page, so
		// the redirect_uri is checked after the sign-in as well.
		final String elsewhere = redirect(post(BASE + "/idp/login", login(user, "pw", query, "http://127.0.0.1:9999/elsewhere"), null));
		assertTrue(elsewhere, elsewhere.startsWith(BASE + "/errorPage?error=invalid_request"));
		final String back = redirect(post(BASE + "/idp/login", login(user, "pw", query, null), null));
		assertTrue(back, back.startsWith(BASE + "/redirectAuthorize?"));

		// The access token is checked for issuer and audience sample. Its lifetime is exp minus
		// iat in seconds, for example issued at 1000 s and expiring at 1300 s gives 300.
		final DecodedJWT jwt = JWT.require(Algorithm.RSA256((RSAPublicKey) Wayf.certificate("signer").getPublicKey(), null))
				.withIssuer("http://127.0.0.1:9080").withAudience("sample").build()
				.verify(token(redirect(get(back))).get("access_token").asText());
		assertEquals("nurse", jwt.getClaim("role").asString());
		assertEquals(300, (jwt.getExpiresAt().getTime() - jwt.getIssuedAt().getTime()) / 1000);
		assertEquals(user + "@example.org", jwt.getClaim("email").asString());
		// Exactly one stored assertion under the email, which holds only because the user was just
		// created.
		assertEquals(1, storedAssertions(user + "@example.org"));
	}

	/** The form of the internal identity provider's sign-in page, from the query of its link; another redirect_uri when given. */
	private static Map<String, String> login(final String user, final String password, final String query, final String redirectUri) {
		final Map<String, String> form = form("username", user, "password", password);
		for (final String pair : query.split("&")) {
			form.put(pair.substring(0, pair.indexOf('=')), parameter("?" + pair, pair.substring(0, pair.indexOf('='))));
		}
		// Put after the loop, so the given redirect_uri replaces the one from the query.
		if (redirectUri != null) {
			form.put("redirect_uri", redirectUri);
		}
		return form;
	}

	@Test
	public void tokenEndpointRefusesUnknownCodesAndWrongClientCredentials() throws Exception {
		final String token = BASE + "/oidc/token";
		// The last argument of post carries the client credentials as id:secret. A code never
		// issued, with the right secret, gives 400 invalid_grant and an error_uri on the WAYF's
		// error page.
		final HttpResponse<String> unknown = post(token, form("grant_type", "authorization_code", "code", "never-issued",
				"client_id", "sample", "redirect_uri", CLIENT_REDIRECT), "sample:samplesecret");
		assertEquals(400, unknown.statusCode());
		final JsonNode error = new ObjectMapper().readTree(unknown.body());
		assertEquals("invalid_grant", error.get("error").asText());
		assertEquals(BASE + "/errorPage", error.get("error_uri").asText());
		// The same unknown code with a wrong secret gives 401, not 400, so the client is judged
		// before the code.
		assertEquals(401, post(token, form("grant_type", "authorization_code", "code", "never-issued",
				"client_id", "sample", "redirect_uri", CLIENT_REDIRECT), "sample:wrong").statusCode());
	}

	@Test
	public void openIdConnectSignInIsAnsweredWithTheConfiguredSamlToken() throws Exception {
		// The OIDC provider on port 9180 answers straight back to /redirectAuthorize with a code;
		// following that gives the client's redirect.
		final String back = redirect(get(link(wayfPage("s1"), OIDC)));
		assertTrue(back, back.startsWith(BASE + "/redirectAuthorize?code="));
		final Assertion assertion = assertion(token(redirect(get(back))).get("access_token").asText(), "signer");
		assertEquals("http://127.0.0.1:9080", assertion.getIssuer().getValue());
		assertEquals(List.of("doctor"), values(assertion, "urn:oasis:names:tc:xacml:2.0:subject:role"));
		assertEquals(List.of("jdoe@example.org"), values(assertion, "urn:oasis:names:tc:xspa:1.0:subject:subject-id"));
	}

	@Test
	public void openIdConnectErrorsEndOnTheErrorPage() throws Exception {
		final String state = parameter(link(wayfPage("s1"), OIDC), "state");
		// A valid state taken from the WAYF page with a code the provider never issued ends as
		// server_error, with the provider's invalid_grant in the description.
		final String refused = redirect(get(BASE + "/redirectAuthorize?code=never-issued&state=" + state));
		assertTrue(refused, refused.startsWith(BASE + "/errorPage?error=server_error"));
		assertContains(parameter(refused, "error_description"), "invalid_grant");

		// An error sent by the provider reaches the error page with its error and description as
		// they were.
		final String denied = redirect(get(BASE + "/redirectAuthorize?error=access_denied&error_description=x"));
		assertEquals(BASE + "/errorPage?error=access_denied&error_description=x", denied);
	}

	@Test
	public void samlSignInIsAnsweredWithASignedSamlToken() throws Exception {
		// A page shown to another user later, and a request without a state, change nothing for this sign-in
		final String link = link(wayfPage("s1"), SAML);
		wayfPage("s2");
		final HttpResponse<String> noState = Wayf.send(HttpRequest.newBuilder(URI.create(BASE + "/saml20/requester"))
				.timeout(Duration.ofSeconds(30)).build());
		assertTrue(redirect(noState), redirect(noState).startsWith(BASE + "/errorPage?error=server_error"));
		// The link's page and the page that follows are each submitted as forms in turn; the last
		// redirect carries the code that token trades for the access token.
		final Assertion assertion = assertion(token(redirect(submit(submit(get(link).body()).body()))).get("access_token").asText(), "signer");
		assertEquals("jdoe", assertion.getSubject().getNameID().getValue());
		assertEquals(List.of("doctor"), values(assertion, "urn:oasis:names:tc:xacml:2.0:subject:role"));
		assertEquals(List.of("Example Hospital"), values(assertion, "urn:oasis:names:tc:xspa:1.0:subject:organization"));
	}

	@Test
	public void samlResponseSignedByAnotherKeyEndsOnTheErrorPage() throws Exception {
		final String requestPage = get(link(wayfPage("s1"), SAML)).body();
		// The request form is posted to the provider on port 9182, and the response from there
		// fails signature validation at the WAYF.
		final String responsePage = post("http://127.0.0.1:9182/saml/sso", Wayf.fields(requestPage), null).body();
		final String error = redirect(submit(responsePage));
		assertTrue(error, error.startsWith(BASE + "/errorPage?error=server_error"));
		assertContains(parameter(error, "error_description"), "does not validate");

		// A response whose status is Responder and which holds no assertion is posted straight to
		// the requester; the status must appear in the error description.
		final String failed = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" ID=\"_failed\" Version=\"2.0\""
				+ " IssueInstant=\"2026-01-01T00:00:00Z\"><samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Responder\"/>"
				+ "</samlp:Status></samlp:Response>";
		final String refused = redirect(post(BASE + "/saml20/requester?state=s1", form("SAMLResponse",
				Base64.getEncoder().encodeToString(failed.getBytes(StandardCharsets.UTF_8)), "RelayState", "s1"), null));
		assertTrue(refused, refused.startsWith(BASE + "/errorPage?error=server_error"));
		assertContains(parameter(refused, "error_description"), "status:Responder");
	}

	@Test
	public void tokenExchangeAnswersAnAssertionOfTheWayfWithANewAssertion() throws Exception {
		final String wayfToken = token(redirect(signInSaml(SAML))).get("access_token").asText();
		final HttpResponse<String> exchanged = exchange(SCOPE, wayfToken);
		assertEquals(exchanged.body(), 200, exchanged.statusCode());
		final Assertion assertion = assertion(new ObjectMapper().readTree(exchanged.body()).get("access_token").asText(), "signer");
		assertEquals("jdoe", assertion.getSubject().getNameID().getValue());
		assertEquals(List.of("cardiology"), values(assertion, "urn:department:name"));
		assertEquals(List.of("Example Hospital"), values(assertion, "urn:oasis:names:tc:xspa:1.0:subject:organization"));

		// Dropping the seventh field gives 400; the kind of error is not checked here.
		assertEquals(400, exchange("doctor|Example Hospital|urn:oid:1.2.3|jdoe|unused|cardiology", wayfToken).statusCode());
		// Changing only the first field, or only the fourth, gives invalid_scope.
		for (final String other : new String[] { "nurse|Example Hospital|urn:oid:1.2.3|jdoe|unused|cardiology|viewer",
				"doctor|Example Hospital|urn:oid:1.2.3|mallory|unused|cardiology|viewer" }) {
			final HttpResponse<String> otherScope = exchange(other, wayfToken);
			assertEquals(400, otherScope.statusCode());
			assertEquals("invalid_scope", new ObjectMapper().readTree(otherScope.body()).get("error").asText());
		}
		// A SAMLResponse issued by the provider on port 9180 rather than by the WAYF is refused as
		// server_error.
		final String foreign = Wayf.fields(post("http://127.0.0.1:9180/saml/sso",
				Wayf.fields(get(link(wayfPage("s1"), SAML)).body()), null).body()).get("SAMLResponse");
		final HttpResponse<String> refused = exchange(SCOPE, foreign);
		assertEquals(400, refused.statusCode());
		assertEquals("server_error", new ObjectMapper().readTree(refused.body()).get("error").asText());
	}

	/**
	 * Posts the saml2-bearer grant with scope and assertion to /oidc/token3, without client
	 * credentials; CockpitIntegrationIT uses it too.
	 */
	static HttpResponse<String> exchange(final String scope, final String assertion) throws Exception {
		return post(BASE + "/oidc/token3", form("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer",
				"scope", scope, "assertion", assertion), null);
	}

	@Test
	public void logoutOfASamlSignInSendsASignedLogoutRequestToTheIdentityProvider() throws Exception {
		final String wayfToken = token(redirect(signInSaml(SAML))).get("access_token").asText();
		// Logout takes the WAYF token with client credentials and answers 200 with a Location on
		// the provider's single logout endpoint, signed with Signature and SigAlg.
		final HttpResponse<String> logout = post(BASE + "/oidc/logout", form("token", wayfToken), "sample:samplesecret");
		assertEquals(200, logout.statusCode());
		final String location = logout.headers().firstValue("Location").orElseThrow();
		assertTrue(location, location.startsWith("http://127.0.0.1:9180/saml/slo?SAMLRequest="));
		assertTrue(location, parameter(location, "Signature") != null && parameter(location, "SigAlg") != null);
		// A SAMLRequest sent by redirect is raw DEFLATE and then Base64, so it is decoded and
		// inflated with nowrap true, which means no zlib header, before the NameID is checked.
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(parameter(location, "SAMLRequest"))),
				new Inflater(true)).transferTo(request);
		assertContains(request.toString(StandardCharsets.UTF_8), ">jdoe</saml2:NameID>");

		// A token whose format cannot be told is refused with 400 and this description.
		final HttpResponse<String> notAToken = post(BASE + "/oidc/logout", form("token", "not-a-token"), "sample:samplesecret");
		assertEquals(400, notAToken.statusCode());
		assertEquals("Unable to guess token format", new ObjectMapper().readTree(notAToken.body()).get("error_description").asText());
	}

	@Test
	public void httpsListenerAnswersWithTheConfiguredKey() throws Exception {
		// With only the certificate named tls trusted, the handshake succeeds only if the listener
		// on port 9443 presents a certificate that chains to it.
		final KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("tls", Wayf.certificate("tls"));
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		final SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(null, tmf.getTrustManagers(), null);
		final HttpResponse<String> page = HttpClient.newBuilder().sslContext(tls).build()
				.send(HttpRequest.newBuilder(URI.create("https://127.0.0.1:9443/wayf")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertContains(page.body(), SAML);
	}

	@Test
	public void errorPagesShowTheErrorTheyAreGiven() throws Exception {
		final HttpResponse<String> errorPage = get(BASE + "/errorPage?error=access_denied&error_description=x&state=s1");
		assertEquals(200, errorPage.statusCode());
		// The page must list the three parameter names it was given.
		assertContains(errorPage.body(), "[\"error\", \"error_description\", \"state\"]");

		final HttpResponse<String> failed = Wayf.send(HttpRequest.newBuilder(URI.create(BASE + "/idp/redirect?data=e30="))
				.header("Authorization", "no-scheme").build());
		// An Authorization header without a scheme is answered with 420 and the message, and the
		// body must not contain RouteHelper.forwardTo.
		assertEquals(420, failed.statusCode());
		assertContains(failed.body(), "Invalid length of the authrozation header");
		assertFalse(failed.body(), failed.body().contains("RouteHelper.forwardTo"));
	}

	@Test
	public void idpRedirectForwardsRequestsToTheTokenEndpointsOfTheIdentityProvidersOnly() throws Exception {
		final AtomicInteger reached = new AtomicInteger();
		// Port 0 picks a free port; every request that reaches this server is counted.
		final HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/", exchange -> {
			reached.incrementAndGet();
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		other.start();
		try {
			assertEquals(420, forward("GET", "http://127.0.0.1:" + other.getAddress().getPort() + "/x", "").statusCode());
			// No request at all may reach a URL that is not a provider's token endpoint; the 420
			// alone does not show that.
			assertEquals(0, reached.get());
		} finally {
			other.stop(0);
		}

		// A real code from the provider on port 9180 is traded by forwarding a POST to that
		// provider's token endpoint; its answer must come back as JSON with a Bearer token.
		final String code = parameter(redirect(get("http://127.0.0.1:9180/oidc/authorize?client_id=wayf&response_type=code&redirect_uri="
				+ CLIENT_REDIRECT)), "code");
		final HttpResponse<String> token = forward("POST", "http://127.0.0.1:9180/oidc/token", Wayf.encode(form("grant_type",
				"authorization_code", "code", code, "client_id", "wayf", "client_secret", "wayfsecret", "redirect_uri", CLIENT_REDIRECT)));
		assertEquals(token.body(), 200, token.statusCode());
		assertEquals("application/json", token.headers().firstValue("Content-Type").orElseThrow());
		assertEquals("Bearer", new ObjectMapper().readTree(token.body()).get("token_type").asText());
	}

	/**
	 * Builds {method, url, body} as JSON, with only body quoted by ObjectMapper, then
	 * Base64-encodes it and URL-encodes the result, since Base64 can contain + / =. Example: GET,
	 * url U and an empty body give {"method":"GET","url":"U","body":""}. The request carries a
	 * Bearer header.
	 */
	private static HttpResponse<String> forward(final String method, final String url, final String body) throws Exception {
		final String json = "{\"method\":\"" + method + "\",\"url\":\"" + url + "\",\"body\":" + new ObjectMapper().writeValueAsString(body) + "}";
		return Wayf.send(HttpRequest.newBuilder(URI.create(BASE + "/idp/redirect?data="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)))
				.header("Authorization", "Bearer abc").build());
	}
}
