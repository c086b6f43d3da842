/*
 * Reply object that adds a SAML Assertion, its expiry time, token type, foreignIdP string and
 * internal state to the base SAML reply fields. It also stores the id and ActorRef of the
 * originating request.
 */
package com.lanbelor.wayfserver.actors;

import akka.actor.ActorRef;

import org.joda.time.DateTime;
import org.opensaml.saml.saml2.core.Assertion;

public class SAMLResponseToDispatcher extends SAMLReturnResponse {
	/**
	 * These fields have package access, so code in this package can read or write them directly
	 * without using the setters.
	 */
	String myInternalState;
	Assertion samlToken;
	/**
	 * A point in time, unlike the Integer lifetime held by AccessTokenResponseToDispatcher.
	 */
	DateTime expiresIn;
	String tokenType;
	String foreignIdP;
	ActorRef originalSender;
	long originalRequestId;

	public final String getMyInternalState() {
		return myInternalState;
	}

	public final void setMyInternalState(String myInternalState) {
		this.myInternalState = myInternalState;
	}

	public final Assertion getSamlToken() {
		return samlToken;
	}

	public final void setSamlToken(Assertion samlToken) {
		this.samlToken = samlToken;
	}

	public final DateTime getExpiresIn() {
		return expiresIn;
	}

	public final void setExpiresIn(DateTime expiresIn) {
		this.expiresIn = expiresIn;
	}

	public final String getTokenType() {
		return tokenType;
	}

	public final void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public final String getForeignIdP() {
		return foreignIdP;
	}

	public final void setForeignIdP(String foreignIdP) {
		this.foreignIdP = foreignIdP;
	}

	public final ActorRef getOriginalSender() {
		return originalSender;
	}

	public final void setOriginalSender(ActorRef originalSender) {
		this.originalSender = originalSender;
	}

	public final long getOriginalRequestId() {
		return originalRequestId;
	}

	public final void setOriginalRequestId(long originalRequestId) {
		this.originalRequestId = originalRequestId;
	}

}
