/* Stand-in for the maker's WAYF configuration library: one OAuth2 client of wayf.xml. */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class ClientId {
	private final String name;
	private final String redirectUri;
	private final String password;
	private final String authnType;

	ClientId(final XmlNode node) {
		this.name = node.text("name");
		this.redirectUri = node.text("redirectUri");
		this.password = node.text("password");
		this.authnType = node.text("authnType");
	}

	public String getName() {
		return this.name;
	}

	public String getRedirectUri() {
		return this.redirectUri;
	}

	public String getPassword() {
		return this.password;
	}

	/** How the client authenticates at the token endpoint, e.g. BASIC or NO_AUTH. */
	public String getAuthnType() {
		return this.authnType;
	}
}
