/* Stand-in for the maker's WAYF configuration library: the data sources that attributes are read from. */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class WAYFDataSourceConfiguration {
	private final WAYFHPDConfiguration hpdConfiguration;

	WAYFDataSourceConfiguration(final XmlNode node) {
		this.hpdConfiguration = node.child("HPDConfiguration") == null ? null
				: new WAYFHPDConfiguration(node.child("HPDConfiguration"));
	}

	/** The HPD directory, or null when none is configured. */
	public WAYFHPDConfiguration getHPDConfiguration() {
		return this.hpdConfiguration;
	}
}
