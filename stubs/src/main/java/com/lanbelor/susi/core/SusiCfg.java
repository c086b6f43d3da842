/*
 * Stand-in for the maker's security-service library (susi): a configuration holding token issuers,
 * each an element <tokenIssuer id="..."><issuerName/><signerConfiguration>...</signerConfiguration></tokenIssuer>.
 */
package com.lanbelor.susi.core;

import com.lanbelor.exception.SException;
import com.lanbelor.susi.security.cfg.TokenIssuerCfg;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class SusiCfg {
	private final XmlNode root;

	SusiCfg(final XmlNode root) {
		this.root = root;
	}

	/** The token issuer with the given id; an unknown id throws. */
	public TokenIssuerCfg getCINotNull(final String id) throws SException {
		for (final XmlNode issuer : this.root.children("tokenIssuer")) {
			if (id.equals(issuer.attribute("id"))) {
				return new TokenIssuerCfg(issuer);
			}
		}
		throw new SException("No token issuer " + id + " is configured");
	}
}
