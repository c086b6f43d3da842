/*
 * Stand-in for the maker's JWT library (jwtutils): an RSA public key (given directly or by its
 * certificate) with an optional private key, as an RS256 algorithm of com.auth0 java-jwt.
 */
package com.lanbelor.jwtutils.builders;

import com.auth0.jwt.algorithms.Algorithm;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

public class RSACredentials {
	private final Algorithm algorithm;

	public RSACredentials(final X509Certificate certificate, final PrivateKey privateKey) {
		this(certificate.getPublicKey(), privateKey);
	}

	public RSACredentials(final PublicKey publicKey, final PrivateKey privateKey) {
		this.algorithm = Algorithm.RSA256((RSAPublicKey) publicKey, (RSAPrivateKey) privateKey);
	}

	public Algorithm getAlgorithm() {
		return this.algorithm;
	}
}
