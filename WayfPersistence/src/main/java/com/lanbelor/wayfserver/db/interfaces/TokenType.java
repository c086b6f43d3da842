/*
 * Lists three token types, JWT, SAML 1 and SAML 2, as fixed constants.
 */
package com.lanbelor.wayfserver.db.interfaces;

public enum TokenType {
	JWT, SAML1, SAML2
};
