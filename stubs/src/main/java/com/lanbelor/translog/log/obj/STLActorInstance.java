/* Stand-in for the maker's transaction-log library (translog): the name of the instance of the actor that writes an entry. */
package com.lanbelor.translog.log.obj;

public class STLActorInstance {
	private final String name;

	public STLActorInstance(final String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name;
	}
}
