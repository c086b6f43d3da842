package com.lanbelor.wayfserver.server.authorize;

/**
 * The resource owner or the server denied the request; answered with the error access_denied.
 */
public class AccessDeniedException extends Exception {
	private static final long serialVersionUID = 1L;
}
