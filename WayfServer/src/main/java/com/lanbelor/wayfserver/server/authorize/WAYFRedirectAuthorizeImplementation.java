/*
 * Answers an authorization request by pointing the user at the configured WAYF service address
 * rather than issuing a token. The response carries the request id and state along with the given
 * code and internal state.
 */
package com.lanbelor.wayfserver.server.authorize;

import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WAYFRedirectAuthorizeImplementation implements AuthorizationImplementation{

	private static final Logger l = LogManager.getLogger(WAYFRedirectAuthorizeImplementation.class);
	private final WAYFCSConfigurationInterface configuration = WAYFCSConfiguration.getInstance().getConfiguration();
	@Override
	public Authorize41Response process(Authorize41Request request, String code, String myInternalState) {
		l.debug("Processing a WAYF request for " + request.getClientId());
		Authorize41Response resp = new Authorize41Response(request.getId());
		resp.setCode(code);
		resp.setState(request.getState());
		// Optional.of throws NullPointerException when the configured address is null, so that
		// address must be configured.
		resp.setRedirectTheUserToExternalIdp(Optional.of(configuration.getAddressOfTheWayfService()));
		// A null internal state becomes an empty Optional rather than failing.
		resp.setMyInternalState(Optional.ofNullable(myInternalState));
		l.debug("Created a request with code " + code + " state (of the request) {}. " + request.getState() + " my internal state " + myInternalState );
		return resp;
	}
}
