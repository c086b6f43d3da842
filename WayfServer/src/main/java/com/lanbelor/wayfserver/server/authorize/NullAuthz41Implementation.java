/*
 * Answers an authorization request at once with a signed JWT instead of sending the user
 * elsewhere. The token's subject is the request's client id, its issuer is the configured issuer
 * name, and a fixed nullImplementation=true attribute marks it. It is signed with the configured
 * certificate and key, then placed in a response that also carries the request id, the request
 * state, the given code and the internal state.
 */
package com.lanbelor.wayfserver.server.authorize;

import com.lanbelor.jwtutils.builders.JWTBuilder;
import com.lanbelor.jwtutils.builders.JWTFixedAttribute;
import com.lanbelor.jwtutils.builders.RSACredentials;
import com.lanbelor.jwtutils.builders.SessionContext;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;

import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NullAuthz41Implementation implements AuthorizationImplementation {
	private static final Logger l = LogManager.getLogger(NullAuthz41Implementation.class);
	/**
	 * Holds the last token built; each process call overwrites it before copying it into the
	 * response.
	 */
	private String token;
	private final WAYFCSConfigurationInterface configuration = WAYFCSConfiguration.getInstance().getConfiguration();

	public NullAuthz41Implementation() {
		l.debug("Instantiating a new " + this.getClass().getName());
	}
	@Override
	public Authorize41Response process(Authorize41Request request, String code, String myInternalState) {
		l.debug("processing a request with id " + request.getId());
		SessionContext sc = new SessionContext();
		// A null client id gives an empty subject instead of an exception.
		sc.setSubject(Optional.ofNullable(request.getClientId()));
		sc.setIssuer(Optional.of(configuration.getTokenIssuerName()));
		sc.getAttributes().add(new JWTFixedAttribute("nullImplementation", "true"));
		RSACredentials credentials = new RSACredentials(
				configuration.getSignerConfiguration().getSigningCertificate(),
				configuration.getSignerConfiguration().getSigningKey());
		sc.setCredentials(credentials);
		JWTBuilder builder = new JWTBuilder(sc);
		
		token = builder.getJwt();
		Authorize41Response resp = new Authorize41Response(request.getId());
		resp.setCode(code);
		resp.setState(request.getState());
		resp.setToken(token);
		// A null internal state is stored as an empty Optional.
		resp.setMyInternalState(Optional.ofNullable(myInternalState));
		return resp;
	}

}
