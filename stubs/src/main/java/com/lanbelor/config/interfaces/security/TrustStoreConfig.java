/* Stand-in for the maker's configuration library: a trust store file with its password, read on use. */
package com.lanbelor.config.interfaces.security;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class TrustStoreConfig {
	private final File file;
	private final String password;

	TrustStoreConfig(final XmlNode node) {
		this.file = node.child("file").file();
		this.password = node.text("password");
	}

	public KeyStore trustStore() throws IOException, GeneralSecurityException {
		return KeyStore.getInstance(this.file, this.password.toCharArray());
	}

	public TrustManager[] createTrustManagers(final String algorithm) throws IOException, GeneralSecurityException {
		final TrustManagerFactory tmf = TrustManagerFactory.getInstance(algorithm);
		tmf.init(trustStore());
		return tmf.getTrustManagers();
	}
}
