/*
 * Runs the WAYF end to end for the integration tests. deploy builds a wayf.xml from the sample
 * with text replacements, copies the sample configuration under target/it-config, and restarts
 * WildFly with the EAR. It then waits for the deployment marker and port 9080, and on its first
 * call it also starts the identity provider and HPD directory servers. The static wildfly and
 * deployed fields are shared, so deploying an unchanged configuration again reuses the running
 * server. The HTTP helpers act as a browser that never follows redirects. Tests step from
 * /oidc/authorize to the WAYF page, through the self-posting SAML forms, to /oidc/token, then
 * check results with assertion, values and storedAssertions.
 */
package com.lanbelor.wayfserver.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.w3c.dom.Element;

import standin.ForeignIdentityProvider;
import standin.HpdDirectory;

/**
 * The program as it runs in production, for the tests: the EAR deployed in WildFly with a copy of the
 * sample configuration, the stand-in servers of stubs/, and the HTTP calls of a browser or client.
 */
final class Wayf {
	static final String BASE = "http://127.0.0.1:9080";
	static final String CLIENT_REDIRECT = BASE + "/idp/sample";
	static final String INTERNAL = "Sign in with a user of this server";
	static final String OIDC = "Sign in at the example OpenID Connect provider";
	static final String SAML = "Sign in at the example SAML2 provider";
	/** A SAML2 identity provider entry of wayf.xml for the stand-in on port 9181, and where to put it. */
	static final String[] BRIEF_IDP = { "  </foreignIdPMap>", "    <idp><value>brief</value><displayName>Brief</displayName><type>SAML2</type>"
			+ "<certificate>keys/idp.crt</certificate><samlEndpoint>" + BASE + "/saml20/requester</samlEndpoint>"
			+ "<samlHttpPostEndpoint>http://127.0.0.1:9181/saml/sso</samlHttpPostEndpoint>"
			+ "<samlAuthnIssuer>" + BASE + "/saml20/requester</samlAuthnIssuer><tokenTypeToBuild>SAML2</tokenTypeToBuild></idp>\n  </foreignIdPMap>" };
	/**
	 * The parent of the working directory, with the ".." removed by normalize. SAMPLE and
	 * stubs/standins.xml are found under it, so the tests assume a working directory one level
	 * below the project root.
	 */
	static final File ROOT = new File("..").getAbsoluteFile().toPath().normalize().toFile();
	static final File SAMPLE = new File(ROOT, "config/spiritCfg/cs/wayf");
	/**
	 * CFG_ROOT reaches WildFly in sJBOSS1_SpiritCfg. CFG repeats the sample's spiritCfg/cs/wayf
	 * layout below it, and deploy rewrites it on each restart.
	 */
	static final File CFG_ROOT = new File("target/it-config").getAbsoluteFile();
	static final File CFG = new File(CFG_ROOT, "spiritCfg/cs/wayf");
	private static final File DEPLOYMENTS = new File("target/wildfly-26.1.3.Final/standalone/deployments");
	/**
	 * Redirects are never followed, so each 302 reaches redirect() and the sign-in is walked one
	 * hop at a time.
	 */
	private static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
	/**
	 * Null until the first deploy, which is how deploy knows the servers and shutdown hook are not
	 * set up yet.
	 */
	private static Process wildfly;
	/**
	 * The exact wayf.xml text last deployed; only this text is compared, so changes to other
	 * sample files do not cause a redeploy.
	 */
	private static String deployed;

	private Wayf() {
	}

	/**
	 * Deploys the WAYF with the sample wayf.xml, each text of the pairs (text, replacement) replaced;
	 * nothing is done when that configuration is deployed already.
	 */
	static synchronized void deploy(final String... changes) throws Exception {
		// changes holds (text, replacement) pairs. An odd count fails at changes[i + 1].
		// String.replace changes every occurrence. For example, deploy(BRIEF_IDP) turns the map's
		// closing tag into the Brief entry plus that tag, so the entry comes after the existing
		// ones.
		String xml = Files.readString(new File(SAMPLE, "wayf.xml").toPath());
		for (int i = 0; i < changes.length; i += 2) {
			assertTrue("wayf.xml holds no " + changes[i], xml.contains(changes[i]));
			xml = xml.replace(changes[i], changes[i + 1]);
		}
		if (xml.equals(deployed)) {
			return;
		}
		// Done only once per JVM. The shutdown hook stops WildFly when the tests end.
		if (wildfly == null) {
			startStandIns();
			Runtime.getRuntime().addShutdownHook(new Thread(Wayf::stopWildFly));
		}
		// The server is stopped before the configuration is rewritten, so the next start reads the
		// new wayf.xml.
		stopWildFly();
		// Overlays the sample and deletes nothing, so files left in CFG by earlier runs stay.
		copy(SAMPLE.toPath(), CFG.toPath());
		Files.writeString(new File(CFG, "wayf.xml").toPath(), xml);
		startWildFly();
		// The deployment scanner writes wayf.ear.deployed or wayf.ear.failed. startWildFly removed
		// the old markers, so a stale marker cannot end this wait.
		waitFor(() -> Files.exists(marker("deployed")) || Files.exists(marker("failed")), "the deployment");
		assertTrue("the deployment failed, see target/wildfly.log", Files.exists(marker("deployed")));
		// A deployed marker alone is not taken as ready; port 9080 must also accept a connection.
		waitFor(() -> listening(9080), "the WAYF's HTTP listener");
		deployed = xml;
	}

	private static void startStandIns() throws Exception {
		// Fills the OpenSAML registry that assertion() later gets its unmarshallers from. It is
		// done before the identity providers are built.
		InitializationService.initialize();
		// The constructed objects are not kept; only their construction is used.
		final XmlNode settings = XmlNode.read(new File(ROOT, "stubs/standins.xml"));
		new ForeignIdentityProvider(settings.child("identityProvider"));
		new HpdDirectory(settings.child("hpdDirectory"));
		// A second identity provider, whose user has no organization and whose assertions live 3 seconds,
		// and a third that signs with another key than the configured certificate.
		identityProvider(9181, "idp", "<tokenLifetime>3</tokenLifetime><user><subject>brief-user</subject>"
				+ "<attribute name=\"urn:example:unused\">x</attribute></user>");
		identityProvider(9182, "signer", "<user><subject>jdoe</subject><attribute name=\"urn:example:unused\">x</attribute></user>");
	}

	private static void identityProvider(final int port, final String key, final String settings) throws Exception {
		// The settings are written into CFG_ROOT and read back, because ForeignIdentityProvider
		// takes an XmlNode. The key store is keys/<key>.p12 of the sample, with the alias equal to
		// key. settings must be a well-formed XML fragment, since it is pasted in as is.
		final File file = new File(CFG_ROOT, "idp-" + port + ".xml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "<identityProvider><port>" + port + "</port><issuer>http://127.0.0.1:" + port + "</issuer>"
				+ "<signerConfiguration><keyStore><file>" + new File(SAMPLE, "keys/" + key + ".p12") + "</file>"
				+ "<password>changeit</password></keyStore><alias>" + key + "</alias></signerConfiguration>" + settings
				+ "</identityProvider>");
		new ForeignIdentityProvider(XmlNode.read(file));
	}

	private static void startWildFly() throws IOException {
		// Clears every marker of an earlier run, so the wait in deploy sees only markers of this
		// start.
		for (final String marker : new String[] { "deployed", "failed", "undeployed", "isdeploying", "pending" }) {
			Files.deleteIfExists(marker(marker));
		}
		// The EAR, the PostgreSQL driver and the datasource descriptor are placed in the scanned
		// deployments folder. REPLACE_EXISTING lets a restart overwrite the files of the previous
		// one.
		Files.copy(Path.of("target/wayf.ear"), DEPLOYMENTS.toPath().resolve("wayf.ear"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("target/postgresql.jar"), DEPLOYMENTS.toPath().resolve("postgresql.jar"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Path.of("src/main/wildfly/wayf-ds.xml"), DEPLOYMENTS.toPath().resolve("wayf-ds.xml"), StandardCopyOption.REPLACE_EXISTING);
		final ProcessBuilder pb = new ProcessBuilder("target/wildfly-26.1.3.Final/bin/standalone.sh", "-b", "127.0.0.1");
		pb.environment().put("sJBOSS1_SpiritCfg", CFG_ROOT.getPath());
		pb.environment().put("LAUNCH_JBOSS_IN_BACKGROUND", "1");
		// Output is appended to target/wildfly.log across runs; the failure message in deploy
		// points there. Input comes from /dev/null, which ties the tests to a Unix-like system.
		pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/wildfly.log"))).redirectInput(new File("/dev/null"));
		wildfly = pb.start();
	}

	/** Stops WildFly, when it runs, and waits until its and the WAYF's ports are closed. */
	private static void stopWildFly() {
		if (wildfly != null && wildfly.isAlive()) {
			// Child processes, such as the JVM the script launched, are destroyed before the
			// script itself. The wait for ports 8080, 9080 and 9443 to close lets the next start
			// bind them.
			wildfly.descendants().forEach(ProcessHandle::destroy);
			wildfly.destroy();
			try {
				// Checked exceptions are wrapped because this method also serves as the shutdown
				// hook's Runnable. The AssertionError of waitFor is not an Exception and passes
				// through.
				waitFor(() -> !listening(8080) && !listening(9080) && !listening(9443), "WildFly to stop");
			} catch (final Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static Path marker(final String suffix) {
		return DEPLOYMENTS.toPath().resolve("wayf.ear." + suffix);
	}

	private static void copy(final Path from, final Path to) throws IOException {
		// Files.walk lists a directory before its contents, so each directory exists before files
		// are copied into it.
		try (Stream<Path> files = Files.walk(from)) {
			for (final Path file : files.collect(Collectors.toList())) {
				final Path target = to.resolve(from.relativize(file));
				if (Files.isDirectory(file)) {
					Files.createDirectories(target);
				} else {
					Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	static boolean listening(final int port) {
		// Any IOException, whether refused or timed out, counts as not listening.
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (final IOException e) {
			return false;
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(final Condition condition, final String what) throws Exception {
		// Polls up to 300 times at 500 ms, about 150 seconds, testing before each sleep. An
		// exception thrown by the condition ends the wait at once.
		for (int i = 0; i < 300; i++) {
			if (condition.holds()) {
				return;
			}
			Thread.sleep(500);
		}
		throw new AssertionError("Gave up waiting for " + what);
	}

	// ---- HTTP, as a browser or a client makes it

	static HttpResponse<String> get(final String url) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url)).build());
	}

	static HttpResponse<String> send(final HttpRequest request) throws Exception {
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
	}

	/** POSTs a form, with Basic credentials "user:password" when given. */
	static HttpResponse<String> post(final String url, final Map<String, String> form, final String credentials) throws Exception {
		// Basic credentials are the UTF-8 bytes of "user:password" in Base64.
		final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(encode(form)));
		if (credentials != null) {
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
		}
		return send(request.build());
	}

	static String encode(final Map<String, String> form) {
		// Names and values are form-encoded (a space becomes +) and joined with &, in the map's
		// order. An empty map gives an empty body.
		return form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
	}

	static Map<String, String> form(final String... pairs) {
		final Map<String, String> form = new LinkedHashMap<>();
		// Pairs as in deploy. A repeated name keeps its first position but its last value.
		for (int i = 0; i < pairs.length; i += 2) {
			form.put(pairs[i], pairs[i + 1]);
		}
		return form;
	}

	/** The Location of a 302 answer. */
	static String redirect(final HttpResponse<String> response) {
		// The body is the assertion's message, so an unexpected page shows in the failure.
		assertEquals(response.body(), 302, response.statusCode());
		return response.headers().firstValue("Location").orElseThrow();
	}

	/** The value of a parameter of a URL's query. */
	static String parameter(final String url, final String name) {
		// Takes the first occurrence after ? or &, up to the next &, and URL-decodes it. For
		// example, name code in "...?code=a%2Bb&state=s1" gives "a+b". The result is null when the
		// parameter is absent.
		final Matcher m = Pattern.compile("[?&]" + Pattern.quote(name) + "=([^&]*)").matcher(url);
		return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : null;
	}

	/** The address of the link of a page with the given text. */
	static String link(final String page, final String text) {
		// Matches only href="..." written directly before > and the exact text, then <. The
		// address is returned without HTML unescaping.
		final Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(text) + "<").matcher(page);
		assertTrue("no link " + text + " in " + page, m.find());
		return m.group(1);
	}

	/** Submits the self-posting form of a page, as the browser does. */
	static HttpResponse<String> submit(final String page) throws Exception {
		// The first action attribute of the page is the target.
		final Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(page);
		assertTrue(page, action.find());
		return post(action.group(1), fields(page), null);
	}

	static Map<String, String> fields(final String page) {
		final Map<String, String> fields = new LinkedHashMap<>();
		// Finds only name="..." followed by one space and value="..."; inputs written another way
		// are skipped.
		final Matcher m = Pattern.compile("name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(page);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		return fields;
	}

	// ---- The sign-in of the sample client

	/** /oidc/authorize for the sample client: the WAYF page it is sent to. */
	static String wayfPage(final String state) throws Exception {
		// Sends the sample client's authorize request, then fetches the page its 302 points to.
		// The state comes back later on the client redirect, and token() expects "s1".
		final HttpResponse<String> page = get(redirect(get(BASE + "/oidc/authorize?response_type=code&client_id=sample&redirect_uri="
				+ CLIENT_REDIRECT + "&state=" + state)));
		assertEquals(200, page.statusCode());
		return page.body();
	}

	/** Signs in at a SAML2 identity provider of the WAYF page; the WAYF's answer to the identity provider's Response. */
	static HttpResponse<String> signInSaml(final String displayName) throws Exception {
		// The link leads to a self-posting form. Submitting it yields a second self-posting page,
		// whose submit posts to the WAYF, and that answer is returned.
		final HttpResponse<String> requestPage = get(link(wayfPage("s1"), displayName));
		assertEquals(200, requestPage.statusCode());
		final HttpResponse<String> responsePage = submit(requestPage.body());
		assertEquals(responsePage.body(), 200, responsePage.statusCode());
		return submit(responsePage.body());
	}

	/** Exchanges the code of the redirect to the client at /oidc/token; the JSON answered. */
	static JsonNode token(final String clientRedirect) throws Exception {
		// The code must be the first query parameter, and the state must be the "s1" that
		// signInSaml sends.
		assertTrue(clientRedirect, clientRedirect.startsWith(CLIENT_REDIRECT + "?code="));
		assertEquals("s1", parameter(clientRedirect, "state"));
		final HttpResponse<String> token = post(BASE + "/oidc/token", form("grant_type", "authorization_code",
				"code", parameter(clientRedirect, "code"), "client_id", "sample", "redirect_uri", CLIENT_REDIRECT), "sample:samplesecret");
		assertEquals(token.body(), 200, token.statusCode());
		return new ObjectMapper().readTree(token.body());
	}

	static X509Certificate certificate(final String name) throws Exception {
		// Certificates are read from the sample keys folder, not from the deployed copy.
		try (InputStream in = new FileInputStream(new File(SAMPLE, "keys/" + name + ".crt"))) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** The SAML assertion of a base64 token, after its signature is checked against the named certificate. */
	static Assertion assertion(final String base64, final String signer) throws Exception {
		// Namespace awareness lets OpenSAML pick the unmarshaller by the element's qualified name.
		// The MIME decoder accepts line breaks in the base64.
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		final Element element = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)))
				.getDocumentElement();
		final Assertion assertion = (Assertion) XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element)
				.unmarshall(element);
		SignatureValidator.validate(assertion.getSignature(), new BasicX509Credential(certificate(signer)));
		return assertion;
	}

	/** The values of the attribute of an assertion with the given name. */
	static List<String> values(final Assertion assertion, final String name) {
		// Gathers the values from every attribute statement, using each value's DOM text content.
		// The result is an empty list when no attribute has that name.
		return assertion.getAttributeStatements().stream().flatMap(s -> s.getAttributes().stream())
				.filter(a -> a.getName().equals(name)).flatMap(a -> a.getAttributeValues().stream())
				.map(v -> v.getDOM().getTextContent()).collect(Collectors.toList());
	}

	/** How many assertions the WAYF stored for the user. */
	static int storedAssertions(final String user) throws Exception {
		// Reads the WAYF's database directly. The column name is quoted because "userID" is mixed
		// case, and count(*) always yields one row.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/wayf", "wayf", "wayf");
				PreparedStatement s = c.prepareStatement("select count(*) from assertions where \"userID\" = ?")) {
			s.setString(1, user);
			try (ResultSet rs = s.executeQuery()) {
				assertTrue(rs.next());
				return rs.getInt(1);
			}
		}
	}

	static void assertContains(final String text, final String part) {
		// Checked first, so a null text fails plainly instead of with a NullPointerException.
		assertNotNull(text);
		assertTrue("expected «" + part + "» in «" + text + "»", text.contains(part));
	}
}
