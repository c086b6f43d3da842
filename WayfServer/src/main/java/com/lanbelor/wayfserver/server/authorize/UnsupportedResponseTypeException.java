/*
 * Checked exception for an unsupported response type, with only the implicit no-argument
 * constructor.
 */
package com.lanbelor.wayfserver.server.authorize;

public class UnsupportedResponseTypeException extends Exception {

	private static final long serialVersionUID = 3820713726019959908L;

}
