/* Stand-in for the maker's SAML library: unmarshals a DOM element into its OpenSAML object. */
package com.lanbelor.saml;

import com.lanbelor.saml.assertion.builders.GeneralSAMLException;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Unmarshaller;
import org.opensaml.core.xml.io.UnmarshallingException;
import org.w3c.dom.Element;

public final class SAML2Utilities {
	private SAML2Utilities() {
	}

	public static XMLObject fromElement(final Element element) throws GeneralSAMLException {
		final Unmarshaller unmarshaller = XMLObjectProviderRegistrySupport.getUnmarshallerFactory().getUnmarshaller(element);
		if (unmarshaller == null) {
			throw new GeneralSAMLException("No unmarshaller for the element " + element.getLocalName());
		}
		try {
			return unmarshaller.unmarshall(element);
		} catch (final UnmarshallingException e) {
			throw new GeneralSAMLException("Unable to unmarshall the element " + element.getLocalName(), e);
		}
	}
}
