/* Stand-in for the maker's SAML library: the value(s) of an attribute. */
package com.lanbelor.saml.assertion.builders.attributes;

import java.util.List;

import org.opensaml.core.xml.XMLObject;

public interface GenericAttributeValue {
	/** The value(s) as new AttributeValue objects. */
	List<XMLObject> build();
}
