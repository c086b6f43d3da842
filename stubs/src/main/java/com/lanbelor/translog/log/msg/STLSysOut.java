/*
 * Stand-in for the maker's transaction-log library (translog): an entry written to standard
 * output, used as the trace of the token issuer.
 */
package com.lanbelor.translog.log.msg;

import com.lanbelor.translog.log.obj.STLLevel;

public class STLSysOut extends STL {
	@Override
	protected void publish(final STLLevel entryLevel, final String text) {
		System.out.println("STL " + entryLevel + text);
	}
}
