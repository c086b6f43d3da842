/*
 * Pairs a token with a caller-supplied long time value, both fixed at construction, plus a
 * redirect URI that can still be replaced later.
 */
package com.lanbelor.wayfserver.actors;

public class TokenTimeHolder {

	private final String token;
	private final long now;
	private String redirectUri;
	public TokenTimeHolder(String token, long now, String uri) {
		this.token = token;
		this.now = now;
		this.redirectUri = uri;
	}	
	public final String getRedirectUri() {
		return redirectUri;
	}
	public final void setRedirectUri(String redirectUri) {
		this.redirectUri = redirectUri;
	}
	public final String getToken() {
		return token;
	}
	public final long getNow() {
		return now;
	}
	
	
}
