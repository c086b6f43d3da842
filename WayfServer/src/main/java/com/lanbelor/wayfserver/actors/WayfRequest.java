/*
 * Incoming request message with an id, the client's RemoteAddress and an optional state. All three
 * are mutable, and the Optional stays null until setState is called.
 */
package com.lanbelor.wayfserver.actors;

import akka.http.javadsl.model.RemoteAddress;

import java.util.Optional;

public class WayfRequest {
	private Optional<String> state;
	private long id;
	private RemoteAddress request;
	public final RemoteAddress getRequest() {
		return request;
	}
	public final void setRequest(RemoteAddress request) {
		this.request = request;
	}
	public final long getId() {
		return id;
	}
	public final void setId(long id) {
		this.id = id;
	}
	public final Optional<String> getState() {
		return state;
	}
	public final void setState(Optional<String> state) {
		this.state = state;
	}

}
