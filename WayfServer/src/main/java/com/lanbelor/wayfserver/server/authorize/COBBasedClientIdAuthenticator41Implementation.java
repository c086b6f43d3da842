/*
 * Looks up the password for a client id in the shared configuration, returning the stored password
 * of the first entry whose name matches and whose authentication type is not NO_AUTH. Every other
 * client, including one configured as NO_AUTH, gets a freshly generated random string instead, so
 * callers always get a value to compare and cannot tell the two cases apart.
 */
package com.lanbelor.wayfserver.server.authorize;

import akka.parboiled2.util.Base64;

import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.ClientId;
import com.lanbelor.wayfconfiguration.cs.interfaces.ClientIdsConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;

import java.security.SecureRandom;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class COBBasedClientIdAuthenticator41Implementation implements
		ClientIdAuthenticator {

	private final Logger l = LogManager.getLogger(COBBasedClientIdAuthenticator41Implementation.class);
	
	public COBBasedClientIdAuthenticator41Implementation() {
		
	}
	
	@Override
	public String process(String clientId) {
		l.debug("Verifying the password for " + clientId);
		WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();
		// A configuration without a client id section is an error, whereas an empty client list
		// falls through to the random branch.
		if (conf.getClientIds() == null)
			throw new IllegalStateException("Unable to find any client id in the configuration");
		ClientIdsConfiguration clients = conf.getClientIds();
		List<ClientId> cids = clients.getClientIds();
		// Matching is exact and case-sensitive; when names repeat, the first qualifying entry in
		// list order wins.
		ClientId client = cids.stream().filter(x -> x.getName().equals(clientId) && !x.getAuthnType().equals("NO_AUTH")).findFirst().orElse(null);
		if (client != null) {
			l.debug("Found a password for " + clientId);
			return client.getPassword();
		} else {
			l.debug("Found no password for " + clientId);
			SecureRandom rand = new SecureRandom();
			// 256 random bytes encode to 344 Base64 characters (86 groups of 3 bytes, 4 characters
			// each), and a new value is drawn on every call.
			byte[] random = new byte[256];
			rand.nextBytes(random);
			// unknown client: hand back a random password that no caller can match
			return Base64.rfc2045().encodeToString(random, false);
		}
	}

}
