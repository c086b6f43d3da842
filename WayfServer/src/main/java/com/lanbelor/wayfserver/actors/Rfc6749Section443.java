package com.lanbelor.wayfserver.actors;

import akka.event.LoggingAdapter;

import com.lanbelor.wayfserver.server.authorize.Token44Request;
import com.lanbelor.wayfserver.server.authorize.Token44Response;

/**
 * The RFC 6749 specifies 4.4.3. Access Token Response specifies certain
 * conditions for the parameters of the accessToken, expires_IN and token_type.
 * This is a small plugin interface for producing such a response.
 */
public interface Rfc6749Section443 {

	/**
	 * Sets the request to be processed.
	 * 
	 * @param entity
	 *            the token request passed to the implementation
	 */
	public void setRequest(Token44Request entity);

	/**
	 * processes your request and converts the response to the response in which
	 * we are interested
	 * 
	 * @return the converted token response
	 */
	public Token44Response process();

	/**
	 * Sets the current log.
	 * 
	 * @param log
	 *            the logging adapter to use
	 */
	public void setLog(LoggingAdapter log);
}
