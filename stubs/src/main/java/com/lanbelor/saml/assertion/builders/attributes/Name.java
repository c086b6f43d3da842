/* Stand-in for the maker's SAML library: the Name of an attribute. */
package com.lanbelor.saml.assertion.builders.attributes;

public class Name {
	private final String name;

	public Name(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
