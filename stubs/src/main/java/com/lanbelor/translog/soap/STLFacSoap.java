/*
 * Stand-in for the maker's transaction-log library (translog): the factory of entries for the
 * remote transaction-log service. The stand-in makes entries that go to the program's log.
 */
package com.lanbelor.translog.soap;

import com.lanbelor.translog.log.obj.STLAction;
import com.lanbelor.translog.log.obj.STLActor;
import com.lanbelor.translog.log.obj.STLActorInstance;
import com.lanbelor.translog.log.obj.STLCurrentThreadPolicy;
import com.lanbelor.translog.log.obj.STLDevice;
import com.lanbelor.translog.log.obj.STLType;

public class STLFacSoap {
	private final String header;

	public STLFacSoap(final STLType type, final STLDevice device, final STLActor actor,
			final STLActorInstance instance, final STLAction action, final STLCurrentThreadPolicy policy) {
		this.header = type + "/" + device + "/" + actor + "/" + instance + "/" + action;
	}

	public STLSoap instantiate() {
		return new STLSoap(this.header);
	}
}
