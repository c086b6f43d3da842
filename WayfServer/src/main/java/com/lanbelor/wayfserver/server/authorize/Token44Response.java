package com.lanbelor.wayfserver.server.authorize;

/**
 * The answer to a token request of RFC 6749, section 4.4; it carries the same members as the
 * answer to an authorization_code token request.
 */
public class Token44Response extends Token41Response {

	public Token44Response(long requestId) {
		super(requestId);
	}
}
