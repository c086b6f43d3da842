/* Stand-in for the maker's JWT library (jwtutils): the values of a JWT to be built. */
package com.lanbelor.jwtutils.builders;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

public class SessionContext {
	private Optional<String> issuer = Optional.empty();
	private Optional<String> subject = Optional.empty();
	private Optional<String> audience = Optional.empty();
	private Optional<String> jwtId = Optional.empty();
	private Optional<Date> expirationTime = Optional.empty();
	private Optional<Date> issuedAt = Optional.empty();
	private Optional<Date> notBefore = Optional.empty();
	private List<JWTAttribute> attributes = new LinkedList<>();
	private RSACredentials credentials;

	public Optional<String> getIssuer() {
		return this.issuer;
	}

	public void setIssuer(final Optional<String> issuer) {
		this.issuer = issuer;
	}

	public Optional<String> getSubject() {
		return this.subject;
	}

	public void setSubject(final Optional<String> subject) {
		this.subject = subject;
	}

	public Optional<String> getAudience() {
		return this.audience;
	}

	public void setAudience(final Optional<String> audience) {
		this.audience = audience;
	}

	public Optional<String> getJwtId() {
		return this.jwtId;
	}

	public void setJwtId(final Optional<String> jwtId) {
		this.jwtId = jwtId;
	}

	public Optional<Date> getExpirationTime() {
		return this.expirationTime;
	}

	public void setExpirationTime(final Optional<Date> expirationTime) {
		this.expirationTime = expirationTime;
	}

	public Optional<Date> getIssuedAt() {
		return this.issuedAt;
	}

	public void setIssuedAt(final Optional<Date> issuedAt) {
		this.issuedAt = issuedAt;
	}

	public Optional<Date> getNotBefore() {
		return this.notBefore;
	}

	public void setNotBefore(final Optional<Date> notBefore) {
		this.notBefore = notBefore;
	}

	public List<JWTAttribute> getAttributes() {
		return this.attributes;
	}

	public void setAttributes(final List<JWTAttribute> attributes) {
		this.attributes = attributes;
	}

	public RSACredentials getCredentials() {
		return this.credentials;
	}

	public void setCredentials(final RSACredentials credentials) {
		this.credentials = credentials;
	}
}
