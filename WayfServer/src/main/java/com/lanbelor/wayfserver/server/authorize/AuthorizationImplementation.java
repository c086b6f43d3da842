/*
 * Contract that turns an Authorize41Request, code and internal state into an Authorize41Response.
 */
package com.lanbelor.wayfserver.server.authorize;

public interface AuthorizationImplementation {

	Authorize41Response process(Authorize41Request authorize41Request, String code, String myInternalState);

}
