package com.lanbelor.wayfserver.route;

/**
 * A malformed request; answered with the error invalid_request.
 */
public class InvalidRequestException extends Exception {
	private static final long serialVersionUID = 1L;
}
