/*
 * Deploys with NullAuthz41Implementation in place of WAYFRedirectAuthorizeImplementation and
 * accessToken set to false. It then checks that one authorize request goes straight back to the
 * client, and that the token endpoint answers with an id_token signed by the signer key.
 */
package com.lanbelor.wayfserver.it;

import static com.lanbelor.wayfserver.it.Wayf.BASE;
import static com.lanbelor.wayfserver.it.Wayf.CLIENT_REDIRECT;
import static com.lanbelor.wayfserver.it.Wayf.get;
import static com.lanbelor.wayfserver.it.Wayf.parameter;
import static com.lanbelor.wayfserver.it.Wayf.redirect;
import static com.lanbelor.wayfserver.it.Wayf.token;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.interfaces.RSAPublicKey;

import org.junit.BeforeClass;
import org.junit.Test;

/** The WAYF with NullAuthz41Implementation, answering its tokens as id_token. */
public class NullAuthorizationIT {

	@BeforeClass
	public static void deploy() throws Exception {
		Wayf.deploy("server.authorize.WAYFRedirectAuthorizeImplementation", "server.authorize.NullAuthz41Implementation",
				"<accessToken>true</accessToken>", "<accessToken>false</accessToken>");
	}

	@Test
	public void authorizeAnswersTheClientAtOnceAndTheTokenIsTheImplementationsJwt() throws Exception {
		// With the registered redirect_uri, redirect yields the client's own URL, with the answer
		// in its query and no WAYF page in between.
		final String back = redirect(get(BASE + "/oidc/authorize?response_type=code&client_id=sample&redirect_uri="
				+ CLIENT_REDIRECT + "&state=s1"));
		assertNull(back, parameter(back, "code_verifier"));
		final DecodedJWT jwt = JWT.require(Algorithm.RSA256((RSAPublicKey) Wayf.certificate("signer").getPublicKey(), null))
				.withIssuer("http://127.0.0.1:9080").build().verify(token(back).get("id_token").asText());
		// The token's subject is the client_id of the authorize request, and its claim marks the
		// null implementation.
		assertEquals("sample", jwt.getSubject());
		assertEquals("true", jwt.getClaim("nullImplementation").asString());
	}
}
