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
import java.security.KeyStore;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.zip.InflaterInputStream;
import java.util.zip.Inflater;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.saml.saml2.core.Assertion;

/** The jobs of the WAYF with the sample configuration, as it runs in WildFly. */
public class SampleConfigurationIT {
	private static final String SCOPE = "doctor|Example Hospital|urn:oid:1.2.3|jdoe|unused|cardiology|viewer";

	@BeforeClass
	public static void deploy() throws Exception {
		Wayf.deploy();
	}

	@Test
	public void authorizeSendsTheUserToTheWayfPageOrAnswersInvalidRequest() throws Exception {
		final String authorize = BASE + "/oidc/authorize?client_id=sample&state=s1";
		assertTrue(redirect(get(authorize + "&response_type=code&redirect_uri=" + CLIENT_REDIRECT)).startsWith(BASE + "/wayf?state="));

		final String wrongType = redirect(get(authorize + "&response_type=token&redirect_uri=" + CLIENT_REDIRECT));
		assertTrue(wrongType, wrongType.startsWith(CLIENT_REDIRECT + "?error=invalid_request"));
		final String wrongUri = redirect(get(authorize + "&response_type=code&redirect_uri=http://127.0.0.1:9999/elsewhere"));
		assertTrue(wrongUri, wrongUri.startsWith(BASE + "/errorPage?error=invalid_request"));
		assertEquals("s1", parameter(wrongUri, "state"));
	}

	@Test
	public void wayfPageLinksEachConfiguredIdentityProvider() throws Exception {
		final String page = wayfPage("s1");
		final String internal = link(page, INTERNAL);
		assertTrue(internal, internal.startsWith(BASE + "/idp?client_id=wayf&response_type=code&redirect_uri="));
		assertEquals(BASE + "/redirectAuthorize", parameter(internal, "redirect_uri"));
		assertTrue(link(page, OIDC).startsWith("http://127.0.0.1:9180/oidc/authorize?client_id=wayf&"));
		assertTrue(link(page, SAML).startsWith(BASE + "/saml20/requester?state="));
	}

	@Test
	public void internalIdentityProviderRegistersAndSignsInUsers() throws Exception {
		final String user = "user-" + UUID.randomUUID();
		assertContains(get(BASE + "/idp/newuser").body(), "action=\"/idp/register\"");
		final HttpResponse<String> registered = post(BASE + "/idp/register",
				form("username", user, "password", "pw", "email", user + "@example.org", "role", "nurse"), null);
		assertEquals(200, registered.statusCode());

		final String login = link(wayfPage("s1"), INTERNAL);
		assertContains(get(login).body(), "action=\"/idp/login\"");
		final String query = login.substring(login.indexOf('?') + 1);
		assertEquals(403, get(BASE + "/idp/login?username=" + user + "&password=wrong&" + query).statusCode());
		final String back = redirect(get(BASE + "/idp/login?username=" + user + "&password=pw&" + query));
		assertTrue(back, back.startsWith(BASE + "/redirectAuthorize?"));

		final DecodedJWT jwt = JWT.require(Algorithm.RSA256((RSAPublicKey) Wayf.certificate("signer").getPublicKey(), null))
				.withIssuer("http://127.0.0.1:9080").withAudience("sample").build()
				.verify(token(redirect(get(back))).get("access_token").asText());
		assertEquals("nurse", jwt.getClaim("role").asString());
		assertEquals(user + "@example.org", jwt.getClaim("email").asString());
		assertEquals(1, storedAssertions(user + "@example.org"));
	}

	@Test
	public void tokenEndpointRefusesUnknownCodesAndWrongClientCredentials() throws Exception {
		final String token = BASE + "/oidc/token";
		final HttpResponse<String> unknown = post(token, form("grant_type", "authorization_code", "code", "never-issued",
				"client_id", "sample", "redirect_uri", CLIENT_REDIRECT), "sample:samplesecret");
		assertEquals(400, unknown.statusCode());
		final JsonNode error = new ObjectMapper().readTree(unknown.body());
		assertEquals("invalid_grant", error.get("error").asText());
		assertEquals(BASE + "/errorPage", error.get("error_uri").asText());
		assertEquals(401, post(token, form("grant_type", "authorization_code", "code", "never-issued",
				"client_id", "sample", "redirect_uri", CLIENT_REDIRECT), "sample:wrong").statusCode());
	}

	@Test
	public void openIdConnectSignInIsAnsweredWithTheConfiguredSamlToken() throws Exception {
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
		final String refused = redirect(get(BASE + "/redirectAuthorize?code=never-issued&state=" + state));
		assertTrue(refused, refused.startsWith(BASE + "/errorPage?error=server_error"));
		assertContains(parameter(refused, "error_description"), "invalid_grant");

		final String denied = redirect(get(BASE + "/redirectAuthorize?error=access_denied&error_description=x"));
		assertEquals(BASE + "/errorPage?error=access_denied&error_description=x", denied);
	}

	@Test
	public void samlSignInIsAnsweredWithASignedSamlToken() throws Exception {
		final Assertion assertion = assertion(token(redirect(signInSaml(SAML))).get("access_token").asText(), "signer");
		assertEquals("jdoe", assertion.getSubject().getNameID().getValue());
		assertEquals(List.of("doctor"), values(assertion, "urn:oasis:names:tc:xacml:2.0:subject:role"));
		assertEquals(List.of("Example Hospital"), values(assertion, "urn:oasis:names:tc:xspa:1.0:subject:organization"));
	}

	@Test
	public void samlResponseSignedByAnotherKeyEndsOnTheErrorPage() throws Exception {
		final String requestPage = get(link(wayfPage("s1"), SAML)).body();
		final String responsePage = post("http://127.0.0.1:9182/saml/sso", Wayf.fields(requestPage), null).body();
		final String error = redirect(submit(responsePage));
		assertTrue(error, error.startsWith(BASE + "/errorPage?error=server_error"));
		assertContains(parameter(error, "error_description"), "does not validate");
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

		assertEquals(400, exchange("doctor|Example Hospital|urn:oid:1.2.3|jdoe|unused|cardiology", wayfToken).statusCode());
		final String foreign = Wayf.fields(post("http://127.0.0.1:9180/saml/sso",
				Wayf.fields(get(link(wayfPage("s1"), SAML)).body()), null).body()).get("SAMLResponse");
		final HttpResponse<String> refused = exchange(SCOPE, foreign);
		assertEquals(400, refused.statusCode());
		assertEquals("server_error", new ObjectMapper().readTree(refused.body()).get("error").asText());
	}

	static HttpResponse<String> exchange(final String scope, final String assertion) throws Exception {
		return post(BASE + "/oidc/token3", form("grant_type", "urn:ietf:params:oauth:grant-type:saml2-bearer",
				"scope", scope, "assertion", assertion), null);
	}

	@Test
	public void logoutOfASamlSignInSendsASignedLogoutRequestToTheIdentityProvider() throws Exception {
		final String wayfToken = token(redirect(signInSaml(SAML))).get("access_token").asText();
		final HttpResponse<String> logout = post(BASE + "/oidc/logout", form("token", wayfToken), "sample:samplesecret");
		assertEquals(200, logout.statusCode());
		final String location = logout.headers().firstValue("Location").orElseThrow();
		assertTrue(location, location.startsWith("http://127.0.0.1:9180/saml/slo?SAMLRequest="));
		assertTrue(location, parameter(location, "Signature") != null && parameter(location, "SigAlg") != null);
		final ByteArrayOutputStream request = new ByteArrayOutputStream();
		new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(parameter(location, "SAMLRequest"))),
				new Inflater(true)).transferTo(request);
		assertContains(request.toString(StandardCharsets.UTF_8), ">jdoe</saml2:NameID>");

		assertEquals(400, post(BASE + "/oidc/logout", form("token", "not-a-token"), "sample:samplesecret").statusCode());
	}

	@Test
	public void httpsListenerAnswersWithTheConfiguredKey() throws Exception {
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
		assertContains(errorPage.body(), "[\"error\", \"error_description\", \"state\"]");

		final HttpResponse<String> failed = Wayf.send(HttpRequest.newBuilder(URI.create(BASE + "/idp/redirect?data=e30="))
				.header("Authorization", "no-scheme").build());
		assertEquals(420, failed.statusCode());
		assertContains(failed.body(), "Invalid length of the authrozation header");
	}

	@Test
	public void idpRedirectForwardsTheRequestWithItsAuthorization() throws Exception {
		final HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		echo.createContext("/", exchange -> {
			final byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Authorization"))
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		echo.start();
		try {
			final String json = "{\"method\":\"GET\",\"url\":\"http://127.0.0.1:" + echo.getAddress().getPort() + "/x\",\"body\":\"\"}";
			final HttpResponse<String> forwarded = Wayf.send(HttpRequest.newBuilder(URI.create(BASE + "/idp/redirect?data="
					+ URLEncoder.encode(Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8)))
					.header("Authorization", "Bearer abc").build());
			assertEquals(200, forwarded.statusCode());
			assertEquals("GET Bearer abc", forwarded.body());
		} finally {
			echo.stop(0);
		}
	}
}
