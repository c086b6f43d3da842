package com.lanbelor.wayfserver.route;

/**
 * A token of the internal identity provider, handed to the WAYF page handler under the WAYF state
 * it was issued for.
 */
public class LocalTokenStorage {
	private String token;
	private String state;

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}

	public final String getState() {
		return state;
	}

	public final void setState(String state) {
		this.state = state;
	}
}
