/* Stand-in for the maker's configuration library: a key store file with its password, read on use. */
package com.lanbelor.config.interfaces.security;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class KeyStoreConfig {
	private final File file;
	private final String password;

	public KeyStoreConfig(final XmlNode node) {
		this.file = node.child("file").file();
		this.password = node.text("password");
	}

	public KeyStore keyStore() throws IOException, GeneralSecurityException {
		return KeyStore.getInstance(this.file, this.password.toCharArray());
	}

	public String keyStorePwd() {
		return this.password;
	}

	public KeyManager[] createKeyManagers(final String algorithm) throws IOException, GeneralSecurityException {
		final KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
		kmf.init(keyStore(), this.password.toCharArray());
		return kmf.getKeyManagers();
	}
}
