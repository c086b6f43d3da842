/*
 * Stand-in for the maker's WAYF configuration library: the WAYF configuration, read once from
 * $sJBOSS1_SpiritCfg/spiritCfg/cs/wayf/wayf.xml (with the variable unset, from the filesystem root).
 */
package com.lanbelor.wayfconfiguration.cs;

import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;

import java.io.File;

public final class WAYFCSConfiguration {
	private static volatile WAYFCSConfiguration instance;
	private final WAYFCSConfigurationInterface configuration;

	private WAYFCSConfiguration() {
		this.configuration = new WAYFCSConfigurationInterface(XmlNode.read(new File(directory(), "wayf.xml")));
	}

	/** The directory of wayf.xml; the files it names are read relative to it. */
	public static File directory() {
		final String spiritCfg = System.getenv("sJBOSS1_SpiritCfg");
		return new File((spiritCfg == null ? "" : spiritCfg) + "/spiritCfg/cs/wayf");
	}

	public static WAYFCSConfiguration getInstance() {
		if (instance == null) {
			synchronized (WAYFCSConfiguration.class) {
				if (instance == null) {
					instance = new WAYFCSConfiguration();
				}
			}
		}
		return instance;
	}

	public WAYFCSConfigurationInterface getConfiguration() {
		return this.configuration;
	}
}
