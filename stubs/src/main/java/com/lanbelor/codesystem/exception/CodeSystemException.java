/* Stand-in for the maker's code-system library: the checked exception of a code-system lookup. */
package com.lanbelor.codesystem.exception;

public class CodeSystemException extends Exception {
	private static final long serialVersionUID = 1L;
}
