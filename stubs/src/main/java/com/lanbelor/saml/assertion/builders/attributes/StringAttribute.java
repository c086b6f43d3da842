/* Stand-in for the maker's SAML library: an xs:string attribute value. */
package com.lanbelor.saml.assertion.builders.attributes;

import java.util.Collections;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.saml.saml2.core.AttributeValue;

public class StringAttribute implements GenericAttributeValue {
	private final String value;

	public StringAttribute(final String value) {
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public List<XMLObject> build() {
		final XSString s = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
				.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
		s.setValue(this.value);
		return Collections.singletonList(s);
	}
}
