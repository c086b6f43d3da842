/* Stand-in for the maker's transaction-log library (translog): entry levels, lowest first. */
package com.lanbelor.translog.log.obj;

public enum STLLevel {
	DEBUG, INFO, WARN, ERROR
}
