/* Stand-in for the maker's configuration library: the side of a TLS connection a setting is for. */
package com.lanbelor.config.interfaces.security;

public enum SSLConfigType {
	Server, Client
}
