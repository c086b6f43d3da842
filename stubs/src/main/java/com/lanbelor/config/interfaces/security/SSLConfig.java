/*
 * Stand-in for the maker's configuration library: TLS settings, read from
 * <sslConfig type="..."><tlsVersion/><keyStore><file/><password/></keyStore><trustStore>...</trustStore></sslConfig>.
 */
package com.lanbelor.config.interfaces.security;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class SSLConfig {
	private final String tlsVersion;
	private final KeyStoreConfig keyStore;
	private final TrustStoreConfig trustStore;

	SSLConfig(final XmlNode node) {
		this.tlsVersion = node.text("tlsVersion");
		this.keyStore = node.child("keyStore") == null ? null : new KeyStoreConfig(node.child("keyStore"));
		this.trustStore = node.child("trustStore") == null ? null : new TrustStoreConfig(node.child("trustStore"));
	}

	public String tlsVersion() {
		return this.tlsVersion;
	}

	public KeyStoreConfig keyStore() {
		return this.keyStore;
	}

	public TrustStoreConfig trustStore() {
		return this.trustStore;
	}
}
