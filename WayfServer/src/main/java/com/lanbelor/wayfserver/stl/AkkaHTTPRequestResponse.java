/*
 * Mutable holder that pairs an Akka HTTP request with its response, a request time, a duration and
 * the text of both bodies; callers fill it through setters and read it back through getters.
 */
package com.lanbelor.wayfserver.stl;

import akka.http.javadsl.model.HttpRequest;
import akka.http.javadsl.model.HttpResponse;

public class AkkaHTTPRequestResponse{

	private HttpRequest request;

	private HttpResponse response;

	/**
	 * A boxed Long, so it stays null until setRequestTime is called, while the primitive duration
	 * below starts at 0.
	 */
	private Long requestTime;

	private long duration;

	/**
	 * Body text is kept apart from the message objects; the log content class prints these strings
	 * as the two ENTITY sections.
	 */
	private String requestString;

	private String responseString;

		
	public void setRequest(HttpRequest request) {
		this.request = request;
	}

	public void setResponse(HttpResponse response) {
		this.response = response;
	}
	
	public void setRequestTime(Long requestTime) {
		this.requestTime = requestTime;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public final HttpRequest getRequest() {
		return request;
	}

	public final HttpResponse getResponse() {
		return response;
	}

	public final Long getRequestTime() {
		return requestTime;
	}

	public final long getDuration() {
		return duration;
	}

	public void setRequestString(String requestString) {
		this.requestString = requestString;
	}

	public void setResponseString(String responseString) {
		this.responseString = responseString;
	}
	
	public final String getRequestString() {
		return requestString;
	}

	public final String getResponseString() {
		return responseString;
	}
}
