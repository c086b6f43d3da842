/*
 * Stand-in for the maker's WAYF configuration library: the key and certificate the WAYF signs
 * with, read from <signerConfiguration><keyStore><file/><password/></keyStore><alias/></signerConfiguration>.
 */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.config.interfaces.security.KeyStoreConfig;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class SignerConfiguration {
	private final PrivateKey signingKey;
	private final X509Certificate signingCertificate;

	public SignerConfiguration(final XmlNode node) {
		final KeyStoreConfig store = new KeyStoreConfig(node.child("keyStore"));
		final String alias = node.text("alias");
		try {
			final KeyStore ks = store.keyStore();
			this.signingKey = (PrivateKey) ks.getKey(alias, store.keyStorePwd().toCharArray());
			this.signingCertificate = (X509Certificate) ks.getCertificate(alias);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalStateException("Unable to read the signing key " + alias, e);
		}
		if (this.signingKey == null || this.signingCertificate == null) {
			throw new IllegalStateException("No signing key and certificate under the alias " + alias);
		}
	}

	public PrivateKey getSigningKey() {
		return this.signingKey;
	}

	public X509Certificate getSigningCertificate() {
		return this.signingCertificate;
	}
}
