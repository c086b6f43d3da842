/*
 * Stand-in for the maker's WAYF configuration library: one foreign identity provider of wayf.xml,
 * read from its <idp> element (an element per value; certificates and public keys are files).
 */
package com.lanbelor.wayfconfiguration;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.net.URI;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class ConfiguredIDPContainer {
	private final String value;
	private final String displayName;
	private final IDPTypes type;
	private final String clientId;
	private final String clientSecret;
	private final String authorizationEndpoint;
	private final String tokenEndpoint;
	private String endpoint;
	private final X509Certificate certificate;
	private final Map<String, X509Certificate> certificatesByKeyId = new HashMap<>();
	private final List<X509Certificate> additionalCertificates = new ArrayList<>();
	private final PublicKey publicKey;
	private final String remoteIssuer;
	private final OpenidConfigurationItems openidConfigurationItems;
	private final long jWTValidationTolerance;
	private final String tokenTypeToBuild;
	private final URI samlEndpoint;
	private final String samlHttpPostEndpoint;
	private final String samlSLOendpoint;
	private final String samlAuthnIssuer;
	private final Map<String, Function<Object, Object>> attributesToBeReadFromTheReceivedToken = new LinkedHashMap<>();

	public ConfiguredIDPContainer(final XmlNode node) {
		this.value = node.text("value");
		this.displayName = node.text("displayName");
		this.type = IDPTypes.valueOf(node.text("type"));
		this.clientId = node.text("clientId");
		this.clientSecret = node.text("clientSecret");
		this.authorizationEndpoint = node.text("authorizationEndpoint");
		this.tokenEndpoint = node.text("tokenEndpoint");
		this.endpoint = node.text("endpoint");
		X509Certificate first = null;
		for (final XmlNode c : node.children("certificate")) {
			final X509Certificate cert = c.certificate();
			first = first == null ? cert : first;
			if (c.attribute("kid") != null) {
				this.certificatesByKeyId.put(c.attribute("kid"), cert);
			}
		}
		this.certificate = first;
		for (final XmlNode c : node.children("additionalCertificate")) {
			this.additionalCertificates.add(c.certificate());
		}
		this.publicKey = node.child("publicKey") == null ? null : readPublicKey(node.child("publicKey"));
		this.remoteIssuer = node.text("remoteIssuer");
		this.openidConfigurationItems = node.child("openidConfigurationItems") == null ? null
				: new OpenidConfigurationItems(node.child("openidConfigurationItems"));
		this.jWTValidationTolerance = node.integer("jWTValidationTolerance", 0);
		this.tokenTypeToBuild = node.text("tokenTypeToBuild");
		this.samlEndpoint = node.text("samlEndpoint") == null ? null : URI.create(node.text("samlEndpoint"));
		this.samlHttpPostEndpoint = node.text("samlHttpPostEndpoint");
		this.samlSLOendpoint = node.text("samlSLOendpoint");
		this.samlAuthnIssuer = node.text("samlAuthnIssuer");
		final XmlNode attributes = node.child("attributesToBeReadFromTheReceivedToken");
		if (attributes != null) {
			for (final XmlNode a : attributes.children("attribute")) {
				this.attributesToBeReadFromTheReceivedToken.put(a.attribute("name"), function(a.text()));
			}
		}
	}

	/** The function applied to a received value; "noop" hands the value on unchanged. */
	private static Function<Object, Object> function(final String name) {
		if (name.equals("noop")) {
			return value -> value;
		}
		throw new IllegalArgumentException("Unknown attribute function " + name);
	}

	/** An RSA public key in a PEM ("BEGIN PUBLIC KEY") file. */
	private static PublicKey readPublicKey(final XmlNode node) {
		try {
			final String pem = new String(Files.readAllBytes(node.file().toPath())).replaceAll("-----[A-Z ]+-----", "");
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(pem)));
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Unable to read the public key " + node.file(), e);
		}
	}

	public String getValue() {
		return this.value;
	}

	public String getDisplayName() {
		return this.displayName;
	}

	public IDPTypes getType() {
		return this.type;
	}

	public String getClientId() {
		return this.clientId;
	}

	public String getClientSecret() {
		return this.clientSecret;
	}

	public String getAuthorizationEndpoint() {
		return this.authorizationEndpoint;
	}

	public String getTokenEndpoint() {
		return this.tokenEndpoint;
	}

	/** The address the WAYF page links to for this identity provider. */
	public String getEndpoint() {
		return this.endpoint;
	}

	public void setEndpoint(final String endpoint) {
		this.endpoint = endpoint;
	}

	public X509Certificate getCertificate() {
		return this.certificate;
	}

	/** The certificate configured with the given key id, or null. */
	public X509Certificate getCertificate(final String kid) {
		return this.certificatesByKeyId.get(kid);
	}

	public List<X509Certificate> getAdditionalCertificates() {
		return this.additionalCertificates;
	}

	public PublicKey getPublicKey() {
		return this.publicKey;
	}

	public String getRemoteIssuer() {
		return this.remoteIssuer;
	}

	public OpenidConfigurationItems getOpenidConfigurationItems() {
		return this.openidConfigurationItems;
	}

	public long getjWTValidationTolerance() {
		return this.jWTValidationTolerance;
	}

	public String getTokenTypeToBuild() {
		return this.tokenTypeToBuild;
	}

	public URI getSamlEndpoint() {
		return this.samlEndpoint;
	}

	public String getSamlHttpPostEndpoint() {
		return this.samlHttpPostEndpoint;
	}

	public String getSamlSLOendpoint() {
		return this.samlSLOendpoint;
	}

	public String getSamlAuthnIssuer() {
		return this.samlAuthnIssuer;
	}

	public Map<String, Function<Object, Object>> getAttributesToBeReadFromTheReceivedToken() {
		return this.attributesToBeReadFromTheReceivedToken;
	}
}
