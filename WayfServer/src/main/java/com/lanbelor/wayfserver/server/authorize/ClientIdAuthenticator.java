package com.lanbelor.wayfserver.server.authorize;

/**
 * Provides an interface that allows to validate the clientId.
 * 
 *
 */
public interface ClientIdAuthenticator {
	/**
	 * Given an id this method retrieves the passphrase associated to the id.
	 * 
	 * @param clientId
	 * @return
	 */
	String process(String clientId);

}
