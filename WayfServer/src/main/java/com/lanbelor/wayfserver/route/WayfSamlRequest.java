package com.lanbelor.wayfserver.route;

import akka.http.javadsl.model.RemoteAddress;

import java.util.Optional;

/**
 * A WayfSamlRequest is the object that is created from the moment we get a get
 * form the requester to do the final return.
 */
public class WayfSamlRequest {

	private Optional<String> state;
	private long id;
	private RemoteAddress request;
	
	/**
	 * @return the state
	 */
	public final Optional<String> getState() {
		return state;
	}
	/**
	 * @param state the state to set
	 */
	public final void setState(Optional<String> state) {
		this.state = state;
	}
	/**
	 * @return the id
	 */
	public final long getId() {
		return id;
	}
	/**
	 * @param id the id to set
	 */
	public final void setId(long id) {
		this.id = id;
	}
	/**
	 * @return the request
	 */
	public final RemoteAddress getRequest() {
		return request;
	}
	/**
	 * @param request the request to set
	 */
	public final void setRequest(RemoteAddress request) {
		this.request = request;
	}

}
