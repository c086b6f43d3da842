/* Stand-in for the maker's security-service library (susi): the named values an issued assertion is built from. */
package com.lanbelor.susi.security.saml;

import java.util.LinkedHashMap;

public class SAMLAttributeValueResourceContainer extends LinkedHashMap<String, Object> {
	private static final long serialVersionUID = 1L;
}
