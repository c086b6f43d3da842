/* Stand-in for the maker's base library: the general checked exception of its services. */
package com.lanbelor.exception;

public class SException extends Exception {
	private static final long serialVersionUID = 1L;

	public SException(final String message) {
		super(message);
	}
}
