/* Stand-in for the maker's SAML library: several values of one attribute. */
package com.lanbelor.saml.assertion.builders.attributes;

import java.util.LinkedList;
import java.util.List;

import org.opensaml.core.xml.XMLObject;

public class MultiValuedAttribute<T extends GenericAttributeValue> implements GenericAttributeValue {
	private final LinkedList<T> values;

	public MultiValuedAttribute(final LinkedList<T> values) {
		this.values = values;
	}

	@Override
	public List<XMLObject> build() {
		final List<XMLObject> list = new LinkedList<>();
		this.values.forEach(v -> list.addAll(v.build()));
		return list;
	}
}
