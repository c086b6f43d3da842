/*
 * Stand-in for the maker's WAYF configuration library: an attribute that the WAYF adds to the
 * tokens it builds, with where it comes from and how it is written into a SAML assertion.
 */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.wayfconfiguration.AttributeSources;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

public class Attribute {
	private final String name;
	private final AttributeSources source;
	private final String samlName;
	private final String samlFriendlyName;
	private final String samlAttributeFormat;
	private final String samlAttributeType;

	Attribute(final XmlNode node) {
		this.name = node.text("name");
		this.source = AttributeSources.valueOf(node.text("source"));
		this.samlName = node.text("samlName");
		this.samlFriendlyName = node.text("samlFriendlyName");
		this.samlAttributeFormat = node.text("samlAttributeFormat");
		this.samlAttributeType = node.text("samlAttributeType");
	}

	public String getName() {
		return this.name;
	}

	public AttributeSources getSource() {
		return this.source;
	}

	public String getSamlName() {
		return this.samlName;
	}

	public String getSamlFriendlyName() {
		return this.samlFriendlyName;
	}

	public String getSamlAttributeFormat() {
		return this.samlAttributeFormat;
	}

	/** xs:string or xs:anyURI. */
	public String getSamlAttributeType() {
		return this.samlAttributeType;
	}
}
