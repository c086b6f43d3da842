/* Stand-in for the maker's WAYF configuration library: the attributes that the WAYF adds to its tokens. */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class AttributesToBeAdded {
	private final List<Attribute> attributesToBeAdded = new ArrayList<>();

	AttributesToBeAdded(final XmlNode node) {
		if (node != null) {
			for (final XmlNode a : node.children("attribute")) {
				this.attributesToBeAdded.add(new Attribute(a));
			}
		}
	}

	public List<Attribute> getAttributesToBeAdded() {
		return this.attributesToBeAdded;
	}
}
