/* Stand-in for the maker's security-service library (susi): a token issuer's name, key and certificate. */
package com.lanbelor.susi.security.cfg;

import com.lanbelor.wayfconfiguration.cs.XmlNode;
import com.lanbelor.wayfconfiguration.cs.interfaces.SignerConfiguration;

public class TokenIssuerCfg {
	/** The items of an assertion that are handed to the issuer by name. */
	public enum SAMLAssertionItems {
		SubjectNameIDValue
	}

	private final String issuerName;
	private final SignerConfiguration signer;

	public TokenIssuerCfg(final XmlNode node) {
		this.issuerName = node.text("issuerName");
		this.signer = new SignerConfiguration(node.child("signerConfiguration"));
	}

	public String getIssuerName() {
		return this.issuerName;
	}

	public SignerConfiguration getSigner() {
		return this.signer;
	}
}
