package com.lanbelor.wayfserver.actors.events;

import java.io.Serializable;

/**
 * The event the dispatcher persists once an authorization code (and its token) is issued.
 */
public class AuthorizationRequestProcessed implements Serializable {
	private static final long serialVersionUID = 1L;
	private String clientId;
	private String code;
	private String token;
	private String redirectUri;

	public final void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
}
