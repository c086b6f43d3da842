/* Stand-in for the maker's transaction-log library (translog): the device that writes the entry. */
package com.lanbelor.translog.log.obj;

public enum STLDevice {
	SpiritWAYF
}
