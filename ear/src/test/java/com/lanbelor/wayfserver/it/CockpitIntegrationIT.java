/*
 * Runs both tests once for each row of projects(), each on a fresh instance. Before each test the
 * deployment is changed to the project's cockpit integration and HPD layout, the organization
 * attribute is read from HPD instead of the received token, and the brief identity provider is
 * configured. The first test signs in by SAML, checks the organization in the WAYF token, and
 * trades that token at the section 4.4 endpoint for the project's assertion. The second signs in
 * at the brief provider and expects the error page to name the missing organization attribute.
 */
package com.lanbelor.wayfserver.it;

import static com.lanbelor.wayfserver.it.Wayf.BASE;
import static com.lanbelor.wayfserver.it.Wayf.SAML;
import static com.lanbelor.wayfserver.it.Wayf.assertContains;
import static com.lanbelor.wayfserver.it.Wayf.assertion;
import static com.lanbelor.wayfserver.it.Wayf.parameter;
import static com.lanbelor.wayfserver.it.Wayf.redirect;
import static com.lanbelor.wayfserver.it.Wayf.signInSaml;
import static com.lanbelor.wayfserver.it.Wayf.token;
import static com.lanbelor.wayfserver.it.Wayf.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.http.HttpResponse;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.opensaml.saml.saml2.core.Assertion;

/**
 * Each project's HPD layout, with the organization taken as an attribute of source HPD, and its
 * token exchange (RFC 6749, section 4.4).
 */
@RunWith(Parameterized.class)
public class CockpitIntegrationIT {
	/**
	 * The same string is used in the deploy replacements, in the assertion checks and in the
	 * expected error text.
	 */
	private static final String ORGANIZATION = "urn:oasis:names:tc:xspa:1.0:subject:organization";
	private final String project;
	private final String applicationName;

	/**
	 * {0} names each run after its project.
	 */
	@Parameters(name = "{0}")
	public static List<Object[]> projects() {
		// Each row holds the prefix that picks the project's hpd classes and the attribute name
		// under which the project's assertion must carry the seventh scope field, viewer in the
		// scope used below.
		return Arrays.asList(new Object[][] { { "EPUT", "urn:eput:application:name" }, { "Kabeg", "urn:kabeg:lkh:application:name" },
				{ "Nobes", "urn:noe:lkh:application:name" }, { "Ooeg", "urn:ooeg:lkh:application:name" } });
	}

	public CockpitIntegrationIT(final String project, final String applicationName) {
		this.project = project;
		this.applicationName = applicationName;
	}

	/**
	 * Runs before each test rather than once per class, because the replacements depend on this
	 * instance's project.
	 */
	@Before
	public void deploy() throws Exception {
		// The arguments come in pairs: the text in the configuration, then the text put in its
		// place. For the project whose layout the configuration already names, the second pair
		// replaces a text with itself and changes nothing.
		Wayf.deploy("hpd.GenericCockpitIntegration", "hpd." + this.project + "CockpitIntegration",
				"hpd.KabegHpdLayout", "hpd." + this.project + "HpdLayout",
				"<name>" + ORGANIZATION + "</name>\n      <source>RECV_TOKEN</source>", "<name>" + ORGANIZATION + "</name><source>HPD</source>",
				Wayf.BRIEF_IDP[0], Wayf.BRIEF_IDP[1]);
	}

	@Test
	public void hpdAttributeIsInTheSamlTokenAndTheExchangeBuildsTheProjectsAssertion() throws Exception {
		// The WAYF token's assertion, verified with the signer certificate, must already hold the
		// organization taken from HPD.
		final String wayfToken = token(redirect(signInSaml(SAML))).get("access_token").asText();
		assertTrue(values(assertion(wayfToken, "signer"), ORGANIZATION).contains("Example Hospital"));

		// The fourth scope field must come back as the NameID and the seventh under the project's
		// application attribute.
		final HttpResponse<String> exchanged = SampleConfigurationIT.exchange(
				"doctor|Example Hospital|urn:oid:1.2.3|jdoe|unused|cardiology|viewer", wayfToken);
		assertEquals(exchanged.body(), 200, exchanged.statusCode());
		final Assertion assertion = assertion(new ObjectMapper().readTree(exchanged.body()).get("access_token").asText(), "signer");
		assertEquals("jdoe", assertion.getSubject().getNameID().getValue());
		assertEquals(List.of("viewer"), values(assertion, this.applicationName));

		// The same scope with only the organization changed is refused with invalid_scope, so the
		// organization in the scope has to match the one in the WAYF token.
		final HttpResponse<String> otherOrganization = SampleConfigurationIT.exchange(
				"doctor|Other Hospital|urn:oid:1.2.3|jdoe|unused|cardiology|viewer", wayfToken);
		assertEquals(400, otherOrganization.statusCode());
		assertEquals("invalid_scope", new ObjectMapper().readTree(otherOrganization.body()).get("error").asText());
	}

	@Test
	public void hpdAttributeMissingFromTheReceivedTokenFailsTheSignIn() throws Exception {
		// redirect yields the URL the WAYF sends the browser to, here its error page rather than
		// the client.
		final String error = redirect(signInSaml("Brief"));
		assertTrue(error, error.startsWith(BASE + "/errorPage?error=server_error"));
		assertContains(parameter(error, "error_description"),
				"I was searching for an attribute named " + ORGANIZATION + " in RECV_TOKEN as SAML, but I did not find any");
	}
}
