/* Stand-in for the maker's transaction-log library (translog): an exception added to an entry. */
package com.lanbelor.translog.log.obj;

import java.io.PrintWriter;
import java.io.StringWriter;

public class STLException {
	private final Throwable exception;

	public STLException(final Throwable exception) {
		this.exception = exception;
	}

	/** The exception's stack trace. */
	@Override
	public String toString() {
		final StringWriter sw = new StringWriter();
		this.exception.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
}
