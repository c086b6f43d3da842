/*
 * Stand-in for the maker's SAML library: an attribute value that is an element, such as an HL7
 * <Role code="..." codeSystem="..."/>, with its namespace, local name, XML attributes and text.
 * Without a local name the value is the text alone.
 */
package com.lanbelor.saml.assertion.builders.statements;

import com.lanbelor.saml.assertion.builders.attributes.GenericAttributeValue;

import java.util.Collections;
import java.util.List;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.saml.saml2.core.AttributeValue;

public class AnyAttribute implements GenericAttributeValue {
	private final List<QNameString> attributes;
	private final String value;
	private final String namespace;
	private final String localName;

	public AnyAttribute(final List<QNameString> attributes, final String value, final String namespace, final String localName) {
		this.attributes = attributes == null ? Collections.emptyList() : attributes;
		this.value = value;
		this.namespace = namespace;
		this.localName = localName;
	}

	public String getValue() {
		return this.value;
	}

	@Override
	public List<XMLObject> build() {
		final XSAny attributeValue = any(AttributeValue.DEFAULT_ELEMENT_NAME);
		if (this.localName == null) {
			attributeValue.setTextContent(this.value);
		} else {
			final XSAny element = any(new javax.xml.namespace.QName(this.namespace, this.localName));
			element.setTextContent(this.value);
			this.attributes.forEach(a -> element.getUnknownAttributes().put(a.getName(), a.getValue()));
			attributeValue.getUnknownXMLObjects().add(element);
		}
		return Collections.singletonList(attributeValue);
	}

	private static XSAny any(final javax.xml.namespace.QName name) {
		return (XSAny) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSAny.TYPE_NAME).buildObject(name);
	}
}
