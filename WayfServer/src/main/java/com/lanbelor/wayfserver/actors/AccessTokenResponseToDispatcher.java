/*
 * Mutable message object that carries an access token with its expiry, type, foreignIdP string and
 * extra properties. It also holds the id and ActorRef of the request it answers, plus an internal
 * state string. Each setter stores its argument as given, with no validation or copying.
 */
package com.lanbelor.wayfserver.actors;

import akka.actor.ActorRef;

import java.util.Map;

public class AccessTokenResponseToDispatcher {
	private long originalRequestId;
	private ActorRef originalSender;
	private String myInternalState, accessToken;
	/**
	 * Boxed, so it stays null when no expiry was set; callers that unbox it into an int must check
	 * for null first.
	 */
	private Integer expiresIn;
	private String tokenType, foreignIdP;
	/**
	 * Held by reference, so later changes to the map passed in show through the getter.
	 */
	private Map<String, Object> additionalProperties;

	public final long getOriginalRequestId() {
		return originalRequestId;
	}

	public final void setOriginalRequestId(long originalRequestId) {
		this.originalRequestId = originalRequestId;
	}

	public final String getForeignIdP() {
		return foreignIdP;
	}

	public final void setForeignIdP(String foreignIdP) {
		this.foreignIdP = foreignIdP;
	}

	public final String getMyInternalState() {
		return myInternalState;
	}

	public final ActorRef getOriginalSender() {
		return originalSender;
	}

	public final void setOriginalSender(ActorRef originalAddress) {
		this.originalSender = originalAddress;
	}

	public final void setMyInternalState(String myInternalState) {
		this.myInternalState = myInternalState;
	}

	public final String getAccessToken() {
		return accessToken;
	}

	public final void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public final Integer getExpiresIn() {
		return expiresIn;
	}

	public final void setExpiresIn(Integer expiresIn) {
		this.expiresIn = expiresIn;
	}

	public final String getTokenType() {
		return tokenType;
	}

	public final void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public final Map<String, Object> getAdditionalProperties() {
		return additionalProperties;
	}

	public final void setAdditionalProperties(
			Map<String, Object> additionalProperties) {
		this.additionalProperties = additionalProperties;
	}
}
