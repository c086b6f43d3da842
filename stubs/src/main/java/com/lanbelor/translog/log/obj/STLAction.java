/* Stand-in for the maker's transaction-log library (translog): the name of the action that writes an entry. */
package com.lanbelor.translog.log.obj;

public class STLAction {
	private final String name;

	public STLAction(final String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
