/* Stand-in for the maker's SAML library: the FriendlyName of an attribute. */
package com.lanbelor.saml.assertion.builders.attributes;

public class FriendlyName {
	private final String friendlyName;

	public FriendlyName(final String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public String getFriendlyName() {
		return this.friendlyName;
	}
}
