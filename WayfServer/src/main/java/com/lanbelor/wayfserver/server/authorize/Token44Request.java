package com.lanbelor.wayfserver.server.authorize;

import java.net.InetAddress;

/**
 * Plain mutable holder for one token request answered under RFC 6749, section 4.4: an assertion the
 * WAYF issued and the scope of the token wanted.
 */
public class Token44Request {
	private long id;
	private String scope;
	private String assertion;
	private InetAddress remoteHost;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getAssertion() {
		return assertion;
	}

	public void setAssertion(String assertion) {
		this.assertion = assertion;
	}

	public InetAddress getRemoteHost() {
		return remoteHost;
	}

	public void setRemoteHost(InetAddress remoteHost) {
		this.remoteHost = remoteHost;
	}
}
