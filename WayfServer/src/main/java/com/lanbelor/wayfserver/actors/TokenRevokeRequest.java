/*
 * Plain holder filled through setters. hint, remoteHost and clientId have no getters, so from
 * outside this class only id and token can be read back.
 */
package com.lanbelor.wayfserver.actors;

import java.net.InetAddress;

/**
 * A client's request to revoke (log out) a token the WAYF issued.
 */
public class TokenRevokeRequest {
	private long id;
	private String token;
	private String hint;
	private InetAddress remoteHost;
	private String clientId;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final void setHint(String hint) {
		this.hint = hint;
	}

	public final void setRemoteHost(InetAddress remoteHost) {
		this.remoteHost = remoteHost;
	}

	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}
}
