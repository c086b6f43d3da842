/* Stand-in for the maker's SAML library: an attribute with its names and fixed value(s). */
package com.lanbelor.saml.assertion.builders.attributes;

import com.lanbelor.saml.assertion.builders.AuthnRequestBuilderImpl;

public class FixedAttribute implements Attribute {
	private final Name name;
	private final FriendlyName friendlyName;
	private final NameFormat nameFormat;
	private final GenericAttributeValue genericAttributeValue;

	/** The name format and the value may be null: the attribute then has none. */
	public FixedAttribute(final Name name, final FriendlyName friendlyName, final NameFormat nameFormat,
			final GenericAttributeValue genericAttributeValue) {
		this.name = name;
		this.friendlyName = friendlyName;
		this.nameFormat = nameFormat;
		this.genericAttributeValue = genericAttributeValue;
	}

	public Name getName() {
		return this.name;
	}

	public FriendlyName getFriendlyName() {
		return this.friendlyName;
	}

	public GenericAttributeValue getGenericAttributeValue() {
		return this.genericAttributeValue;
	}

	@Override
	public org.opensaml.saml.saml2.core.Attribute build() throws IllegalAccessException, NoSuchFieldException {
		final org.opensaml.saml.saml2.core.Attribute attribute = AuthnRequestBuilderImpl
				.buildSAMLObject(org.opensaml.saml.saml2.core.Attribute.class);
		attribute.setName(this.name.getName());
		attribute.setFriendlyName(this.friendlyName == null ? null : this.friendlyName.getFriendlyName());
		attribute.setNameFormat(this.nameFormat == null ? null : this.nameFormat.getNameFormat());
		if (this.genericAttributeValue != null) {
			attribute.getAttributeValues().addAll(this.genericAttributeValue.build());
		}
		return attribute;
	}
}
