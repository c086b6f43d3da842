package com.lanbelor.wayfserver.server.authorize;

import java.util.Optional;

/**
 * Plain mutable holder for the answer to one authorize request, built with the id of the request
 * it answers. Without a redirect to an external identity provider the code goes straight back to
 * the client.
 */
public class Authorize41Response {
	private final long responseId;
	private Throwable exception;
	private String code;
	private String state;
	private String token;
	private Optional<String> myInternalState = Optional.empty();
	private Optional<String> redirectTheUserToExternalIdp = Optional.empty();

	public Authorize41Response(long requestId) {
		this.responseId = requestId;
	}

	public long getResponseId() {
		return responseId;
	}

	public Throwable getException() {
		return exception;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Optional<String> getMyInternalState() {
		return myInternalState;
	}

	public void setMyInternalState(Optional<String> myInternalState) {
		this.myInternalState = myInternalState;
	}

	public Optional<String> getRedirectTheUserToExternalIdp() {
		return redirectTheUserToExternalIdp;
	}

	public void setRedirectTheUserToExternalIdp(Optional<String> redirectTheUserToExternalIdp) {
		this.redirectTheUserToExternalIdp = redirectTheUserToExternalIdp;
	}
}
