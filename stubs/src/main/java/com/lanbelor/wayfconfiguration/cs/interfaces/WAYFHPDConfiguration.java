/* Stand-in for the maker's WAYF configuration library: the HPD directory and the layout class that reads it. */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.config.interfaces.security.Endpoint;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class WAYFHPDConfiguration {
	private final String implementingClass;
	private final Endpoint hpdEndpoint;

	WAYFHPDConfiguration(final XmlNode node) {
		this.implementingClass = node.text("implementingClass");
		this.hpdEndpoint = new Endpoint(node.child("hpdEndpoint"));
	}

	public String getImplementingClass() {
		return this.implementingClass;
	}

	public Endpoint getHpdEndpoint() {
		return this.hpdEndpoint;
	}
}
