/*
 * Stand-in for the maker's security-service library (susi): access to a named configuration, read
 * from <name>.xml in the directory of wayf.xml.
 */
package com.lanbelor.susi.core;

import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.io.File;

public class SUSICfgAccess {
	private final String name;

	public SUSICfgAccess(final String name) {
		this.name = name;
	}

	public SusiCfg cs() {
		return new SusiCfg(XmlNode.read(new File(WAYFCSConfiguration.directory(), this.name + ".xml")));
	}
}
