/*
 * Plain holder filled through setters; the accessors are final, so subclasses can't change what is
 * stored or read back.
 */
package com.lanbelor.wayfserver.actors;

import akka.http.javadsl.model.RemoteAddress;

import java.util.Optional;

/**
 * The authorization code and state that a foreign identity provider sends back to /redirectAuthorize.
 */
public class RedirectAuthorizeRequest {
	private long id;
	private String code;
	/**
	 * Stays null, not Optional.empty(), until setState is called.
	 */
	private Optional<String> state;
	/**
	 * Holds the caller's remote address, despite its name.
	 */
	private RemoteAddress request;

	public final long getId() {
		return id;
	}

	public final void setId(long id) {
		this.id = id;
	}

	public final String getCode() {
		return code;
	}

	public final void setCode(String code) {
		this.code = code;
	}

	public final Optional<String> getState() {
		return state;
	}

	public final void setState(Optional<String> state) {
		this.state = state;
	}

	public final RemoteAddress getRequest() {
		return request;
	}

	public final void setRequest(RemoteAddress request) {
		this.request = request;
	}
}
