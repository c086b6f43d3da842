/* Stand-in for the maker's WAYF configuration library: the protocols of the foreign identity providers. */
package com.lanbelor.wayfconfiguration;

public enum IDPTypes {
	OIDC, SAML2
}
