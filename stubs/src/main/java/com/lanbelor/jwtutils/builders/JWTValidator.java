/*
 * Stand-in for the maker's JWT library (jwtutils): checks a JWT's signature with the given
 * algorithm, its issuer when one is set, and exp, iat and nbf with the given tolerances in seconds,
 * through com.auth0 java-jwt.
 */
package com.lanbelor.jwtutils.builders;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.Verification;

public class JWTValidator {
	private final Algorithm algorithm;
	private long toleranceExpireAt;
	private long toleranceIssuedAt;
	private long toleranceNotBefore;
	private String issuer;
	private JWTVerifier verifier;

	public JWTValidator(final Algorithm algorithm) {
		this.algorithm = algorithm;
	}

	public void setToleranceExpireAt(final long seconds) {
		this.toleranceExpireAt = seconds;
	}

	public void setToleranceIssuedAt(final long seconds) {
		this.toleranceIssuedAt = seconds;
	}

	public void setToleranceNotBefore(final long seconds) {
		this.toleranceNotBefore = seconds;
	}

	public void setIssuer(final String issuer) {
		this.issuer = issuer;
	}

	/** Builds the verifier from the settings made so far. */
	public void createVerifier() {
		final Verification verification = JWT.require(this.algorithm).acceptExpiresAt(this.toleranceExpireAt)
				.acceptIssuedAt(this.toleranceIssuedAt).acceptNotBefore(this.toleranceNotBefore);
		if (this.issuer != null) {
			verification.withIssuer(this.issuer);
		}
		this.verifier = verification.build();
	}

	public void validate(final String token) throws JWTValidationException {
		try {
			this.verifier.verify(token);
		} catch (final JWTVerificationException e) {
			throw new JWTValidationException(e.getMessage(), e);
		}
	}
}
