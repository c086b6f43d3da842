/*
 * Holds one authorization_code token request as plain fields, each set on its own, with nothing
 * checked on set. The id is a plain number, the same kind of value Token41Response takes as its
 * request id.
 */
package com.lanbelor.wayfserver.server.authorize;

import java.net.InetAddress;
import java.util.Optional;

/**
 * Plain mutable holder for one token request with the authorization_code grant (RFC 6749, section 4.1.3).
 */
public class Token41Request {
	private long id;
	private String grantType;
	private String code;
	/**
	 * Not initialised, unlike the Optionals in Authorize41Response, so getRedirectUri returns null
	 * rather than an empty Optional until setRedirectUri is called.
	 */
	private Optional<String> redirectUri;
	private Optional<String> clientId;
	private String username;
	/**
	 * The client's address, kept as an InetAddress rather than as text.
	 */
	private InetAddress remoteHost;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getGrantType() {
		return grantType;
	}

	public void setGrantType(String grantType) {
		this.grantType = grantType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Optional<String> getRedirectUri() {
		return redirectUri;
	}

	public void setRedirectUri(Optional<String> redirectUri) {
		this.redirectUri = redirectUri;
	}

	public void setClientId(Optional<String> clientId) {
		this.clientId = clientId;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public InetAddress getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(InetAddress remoteHost) {
		this.remoteHost = remoteHost;
	}
}
