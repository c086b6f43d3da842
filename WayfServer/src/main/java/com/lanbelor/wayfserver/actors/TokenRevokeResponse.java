/*
 * Result of a token revocation: a response id, an exception slot and a redirect URL. Only the
 * redirect accessors are non-final, so subclasses can override just those.
 */
package com.lanbelor.wayfserver.actors;

public class TokenRevokeResponse {
	private long responseId;
	private Throwable exception;
	private String redirectUrl;
	
	public final long getResponseId() {
		return responseId;
	}
	public final void setResponseId(long responseId) {
		this.responseId = responseId;
	}
	public final Throwable getException() {
		return exception;
	}
	public final void setException(Throwable exception) {
		this.exception = exception;
	}	
	public void setRedirectUrl(String redirect) {
		this.redirectUrl = redirect;
	}
	public String getRedirectUrl() {
		return redirectUrl;
	}	
}
