/*
 * Extends the base reply with an authorization code, the client's redirect URI and the client's
 * state string. All three are plain mutable fields that stay null until set.
 */
package com.lanbelor.wayfserver.actors;

public class RedirectAuthorizeResponseFromDispatcher extends RedirectAuthorizeResponse {
	private String code, clientRedirectUri, clientState;

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final String getClientRedirectUri() {
		return clientRedirectUri;
	}

	public final void setClientRedirectUri(String clientRedirectUri) {
		this.clientRedirectUri = clientRedirectUri;
	}

	public final String getClientState() {
		return clientState;
	}

	public final void setClientState(String clientState) {
		this.clientState = clientState;
	}
}
