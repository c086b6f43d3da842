package com.lanbelor.wayfserver.server.authorize;

/**
 * Plain mutable holder for the answer to one token request, built with the id of the request it
 * answers: the token, or the exception and the error.
 */
public class Token41Response {
	private final long responseId;
	private Throwable exception;
	private String accessToken;
	private String tokenType;
	private Integer expiresIn;
	private String error;
	private String errorCode;

	public Token41Response(long requestId) {
		this.responseId = requestId;
	}

	public long getResponseId() {
		return responseId;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public Integer getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(Integer expiresIn) {
		this.expiresIn = expiresIn;
	}

	public void setError(String error) {
		this.error = error;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}
}
