/* Stand-in for the maker's transaction-log library (translog): whether an entry joins the entry of the current thread. */
package com.lanbelor.translog.log.obj;

public enum STLCurrentThreadPolicy {
	DoNotAddToCurrentThread
}
