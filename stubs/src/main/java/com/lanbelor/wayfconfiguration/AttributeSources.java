/*
 * Stand-in for the maker's WAYF configuration library: where an attribute to be added comes from
 * (the received token, the HPD directory, a database, an LDAP directory).
 */
package com.lanbelor.wayfconfiguration;

public enum AttributeSources {
	RECV_TOKEN, HPD, DB, LDAP
}
