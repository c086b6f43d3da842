/* Stand-in for the maker's SAML library: an xs:anyURI attribute value. */
package com.lanbelor.saml.assertion.builders.attributes;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.saml.saml2.core.AttributeValue;

public class URIAttribute implements GenericAttributeValue {
	private final String value;

	public URIAttribute(final String value) throws SAMLGenerationException {
		try {
			new URI(value);
		} catch (URISyntaxException | NullPointerException e) {
			throw new SAMLGenerationException("Invalid xs:anyURI value " + value, e);
		}
		this.value = value;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public List<XMLObject> build() {
		final XSURI uri = (XSURI) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSURI.TYPE_NAME)
				.buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSURI.TYPE_NAME);
		uri.setValue(this.value);
		return Collections.singletonList(uri);
	}
}
