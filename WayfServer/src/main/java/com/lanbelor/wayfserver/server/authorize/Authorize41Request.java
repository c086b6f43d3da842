/*
 * Holds the parameters of one authorization request as a mutable bean that is filled through its
 * setters. The two process implementations read its id, client id and state to build their
 * responses. Nothing is checked on the way in, so any string or host field that is never set stays
 * null and the id stays 0.
 */
package com.lanbelor.wayfserver.server.authorize;

import java.net.InetAddress;

public class Authorize41Request {

	private String state;
	private InetAddress remoteHost;
	private String redirectUri;
	private String clientId;
	/**
	 * Stored and returned exactly as given; neither this class nor the shown implementations
	 * compare it with the challenge method.
	 */
	private String codeChallengeValue;
	private String codeChallengeMethod;
	
	/**
	 * Copied into each Authorize41Response as that response's id, so it must be set before a
	 * process call.
	 */
	private long id;

	public void setId(long requestId) {
		id = requestId;
	}
	
	public void setClientId(String id) {
		clientId = id;
	}
	
	public void setRedirectUri(String uri) {
		this.redirectUri = uri;
	}
	
	public void setRemoteHost(InetAddress remote) {
		this.remoteHost = remote;
	}

	public void setState(String remoteState) {
		this.state = remoteState;
	}

	/**
	 * @return the state
	 */
	public String getState() {
		return state;
	}

	/**
	 * @return the remoteHost
	 */
	public InetAddress getRemoteHost() {
		return remoteHost;
	}

	/**
	 * @return the redirectUri
	 */
	public String getRedirectUri() {
		return redirectUri;
	}

	/**
	 * @return the clientId
	 */
	public String getClientId() {
		return clientId;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	public String getCodeChallengeValue() {
		return this.codeChallengeValue;
	}

	public void setCodeChallengeValue(String codeChallengeValue) {
		this.codeChallengeValue = codeChallengeValue;
	}

	public String getCodeChallengeMethod() {
		return codeChallengeMethod;
	}

	public void setCodeChallengeMethod(String codeChallengeMethod) {
		this.codeChallengeMethod = codeChallengeMethod;
	}
}
