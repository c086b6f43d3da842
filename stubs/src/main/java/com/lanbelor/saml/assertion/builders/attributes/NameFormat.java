/* Stand-in for the maker's SAML library: the NameFormat of an attribute, an absolute URI. */
package com.lanbelor.saml.assertion.builders.attributes;

import java.net.URI;

public class NameFormat {
	private final String nameFormat;

	public NameFormat(final String nameFormat) throws SAMLGenerationException {
		try {
			if (!new URI(nameFormat).isAbsolute()) {
				throw new IllegalArgumentException("not an absolute URI");
			}
		} catch (final Exception e) {
			throw new SAMLGenerationException("Invalid attribute NameFormat " + nameFormat, e);
		}
		this.nameFormat = nameFormat;
	}

	public String getNameFormat() {
		return this.nameFormat;
	}
}
