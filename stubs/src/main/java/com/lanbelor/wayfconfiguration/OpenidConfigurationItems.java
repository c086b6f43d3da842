/* Stand-in for the maker's WAYF configuration library: the OpenID configuration items of an identity provider. */
package com.lanbelor.wayfconfiguration;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class OpenidConfigurationItems {
	private final String issuer;

	OpenidConfigurationItems(final XmlNode node) {
		this.issuer = node.text("issuer");
	}

	public String getIssuer() {
		return this.issuer;
	}
}
