/* Stand-in for the maker's SAML library: an attribute to be written into an assertion's AttributeStatement. */
package com.lanbelor.saml.assertion.builders.attributes;

public interface Attribute {
	/** The attribute as a new OpenSAML object. */
	org.opensaml.saml.saml2.core.Attribute build() throws IllegalAccessException, NoSuchFieldException;
}
