/*
 * Mutable base reply for SAML flows holding an optional state, a rendered page, an exception, a
 * response id, the client's RemoteAddress and a token string. It matches RedirectAuthorizeResponse
 * field for field but shares no type with it.
 */
package com.lanbelor.wayfserver.actors;

import akka.http.javadsl.model.RemoteAddress;

import java.util.Optional;

public class SAMLReturnResponse {
	/**
	 * Null until setState is called, which is distinct from an empty Optional.
	 */
	private Optional<String> state;
	private String pageRendered;
	private Throwable exception;
	private long responseId;
	private RemoteAddress request;
	private String token;

	public final Optional<String> getState() {
		return state;
	}

	public final void setState(Optional<String> state) {
		this.state = state;
	}

	public final String getPageRendered() {
		return pageRendered;
	}

	public final void setPageRendered(String pageRendered) {
		this.pageRendered = pageRendered;
	}

	public final Throwable getException() {
		return exception;
	}

	public final void setException(Throwable exception) {
		this.exception = exception;
	}

	public final long getResponseId() {
		return responseId;
	}

	public final void setResponseId(long responseId) {
		this.responseId = responseId;
	}

	public final RemoteAddress getRequest() {
		return request;
	}

	public final void setRequest(RemoteAddress request) {
		this.request = request;
	}

	public final String getToken() {
		return token;
	}

	public final void setToken(String token) {
		this.token = token;
	}
}
