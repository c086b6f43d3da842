/*
 * Stand-in for the maker's configuration library: a network endpoint (host and port, or url) and
 * its TLS settings for each side, read from an element such as
 * <tcpEndpoint><host/><port/><sslConfig type="Server">...</sslConfig></tcpEndpoint>.
 */
package com.lanbelor.config.interfaces.security;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.util.EnumMap;
import java.util.Map;

public class Endpoint {
	private final String host;
	private final int port;
	private final String url;
	private final Map<SSLConfigType, SSLConfig> sslConfigs = new EnumMap<>(SSLConfigType.class);

	public Endpoint(final XmlNode node) {
		this.host = node.text("host");
		this.port = node.integer("port", 0);
		this.url = node.text("url");
		for (final XmlNode ssl : node.children("sslConfig")) {
			this.sslConfigs.put(SSLConfigType.valueOf(ssl.attribute("type")), new SSLConfig(ssl));
		}
	}

	public String host() {
		return this.host;
	}

	public int port() {
		return this.port;
	}

	public String url() {
		return this.url;
	}

	/** The TLS settings for the given side, or null when none are configured. */
	public SSLConfig sslConfig(final SSLConfigType type) {
		return this.sslConfigs.get(type);
	}
}
