/* Stand-in for the maker's SAML library: an XML attribute (qualified name and value) of an element value. */
package com.lanbelor.saml.assertion.builders.statements;

import javax.xml.namespace.QName;

public class QNameString {
	private final QName name;
	private final String value;

	public QNameString(final QName name, final String value) {
		this.name = name;
		this.value = value;
	}

	public QName getName() {
		return this.name;
	}

	public String getValue() {
		return this.value;
	}
}
