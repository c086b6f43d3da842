/* Stand-in for the maker's transaction-log library (translog): the kind of system that writes the entry. */
package com.lanbelor.translog.log.obj;

public enum STLType {
	Backend
}
