package com.lanbelor.wayfserver.server.authorize;

/**
 * Null implementation that passes always validates whatever value of
 * client id is passed.
 * 
 *
 */
public class NullClientIdAuthenticator41Implementation implements ClientIdAuthenticator {

	/* (non-Javadoc)
	 * @see com.lanbelor.wayfserver.server.authorize.ClientIdAuthenticator#process(java.lang.String)
	 */
	@Override
	public String process(final String clientId) {
				
		// Every client id, including null, gets the same fixed passphrase.
		return "pass";
	}

}
