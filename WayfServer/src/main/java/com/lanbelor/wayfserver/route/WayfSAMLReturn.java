package com.lanbelor.wayfserver.route;

import akka.http.javadsl.model.RemoteAddress;

import java.util.Optional;

import org.opensaml.saml.saml2.core.Response;

/**
 * A WayfSAMLReturn object containing everything we need to have to have a saml
 * return.
 *
 * The reason this gets created is because I need to send a message back and
 * forth.
 *
 */
public class WayfSAMLReturn {

	long id;
	/* The optional state so we get back where the communication went. */
	Optional<String> state;
	/**
	 * The actual request so we know where to go to.
	 */
	RemoteAddress request;
	/**
	 * The actual response injected in here.
	 */
	Response samlResponse;

	/**
	 * @return the id
	 */
	public final long getId() {
		return this.id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public final void setId(final long id) {
		this.id = id;
	}

	/**
	 * @return the state
	 */
	public final Optional<String> getState() {
		return this.state;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public final void setState(final Optional<String> state) {
		this.state = state;
	}

	/**
	 * @return the request
	 */
	public final RemoteAddress getRequest() {
		return this.request;
	}

	/**
	 * @param request
	 *            the request to set
	 */
	public final void setRequest(final RemoteAddress request) {
		this.request = request;
	}

	/**
	 * @return the samlResponse
	 */
	public final Response getSamlResponse() {
		return this.samlResponse;
	}

	/**
	 * @param samlResponse
	 *            the samlResponse to set
	 */
	public final void setSamlResponse(final Response samlResponse) {
		this.samlResponse = samlResponse;
	}

}
