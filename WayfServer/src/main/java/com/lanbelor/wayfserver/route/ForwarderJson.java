package com.lanbelor.wayfserver.route;

/**
 * The request that /idp/redirect forwards, given as base64 JSON: {"method", "url", "body"}.
 */
public class ForwarderJson {
	private String method;
	private String url;
	private String body;

	public final String getMethod() {
		return method;
	}

	public final void setMethod(String method) {
		this.method = method;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final String getBody() {
		return body;
	}

	public final void setBody(String body) {
		this.body = body;
	}
}
