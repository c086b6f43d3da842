/*
 * Stand-in for the maker's JWT library (jwtutils): builds the RS256 JWT of a session context
 * (iss, sub, aud, exp, iat, nbf, jti as set, and each fixed attribute as a string claim), signed
 * with the context's credentials by com.auth0 java-jwt.
 */
package com.lanbelor.jwtutils.builders;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;

public class JWTBuilder {
	private final String jwt;

	public JWTBuilder(final SessionContext ctx) {
		final JWTCreator.Builder builder = JWT.create();
		ctx.getIssuer().ifPresent(builder::withIssuer);
		ctx.getSubject().ifPresent(builder::withSubject);
		ctx.getAudience().ifPresent(builder::withAudience);
		ctx.getExpirationTime().ifPresent(builder::withExpiresAt);
		ctx.getIssuedAt().ifPresent(builder::withIssuedAt);
		ctx.getNotBefore().ifPresent(builder::withNotBefore);
		ctx.getJwtId().ifPresent(builder::withJWTId);
		for (final JWTAttribute attribute : ctx.getAttributes()) {
			if (attribute instanceof JWTFixedAttribute) {
				builder.withClaim(attribute.getKey(), ((JWTFixedAttribute) attribute).getValue());
			}
		}
		this.jwt = builder.sign(ctx.getCredentials().getAlgorithm());
	}

	public String getJwt() {
		return this.jwt;
	}
}
