package com.lanbelor.wayfserver.route;

import akka.http.javadsl.model.RemoteAddress;

import java.util.Optional;

/**
 * Auxiliary object to contain the response after an assertion is sent to the
 * Communication.
 *
 * It also contains the state.
 *
 */
public class WayfSAMLResponse {

	/**
	 * The actual state (in case there's something that was sent not related to
	 * the response itself.)
	 */
	private Optional<String> state;
	private String pageRendered;
	private Throwable exception;
	private long responseId;
	private RemoteAddress request;

	/**
	 * @return the state
	 */
	public final Optional<String> getState() {
		return this.state;
	}

	/**
	 * @return the pageRendered
	 */
	public final String getPageRendered() {
		return this.pageRendered;
	}

	/**
	 * @param pageRendered
	 *            the pageRendered to set
	 */
	public final void setPageRendered(final String pageRendered) {
		this.pageRendered = pageRendered;
	}

	/**
	 * @param state
	 *            the state to set
	 */
	public final void setState(final Optional<String> state) {
		this.state = state;
	}

	/**
	 * @return the exception
	 */
	public final Throwable getException() {
		return this.exception;
	}

	/**
	 * @param exception
	 *            the exception to set
	 */
	public final void setException(final Throwable exception) {
		this.exception = exception;
	}

	/**
	 * @return the responseId
	 */
	public final long getResponseId() {
		return this.responseId;
	}

	/**
	 * @param responseId
	 *            the responseId to set
	 */
	public final void setResponseId(final long responseId) {
		this.responseId = responseId;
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

}
