/*
 * Supplies an HpdLayout whose get does nothing, so callers keep their JWT, SAML and attribute
 * collections exactly as they passed them in.
 */
package com.lanbelor.wayfserver.hpd;

import akka.event.LoggingAdapter;

import com.lanbelor.jwtutils.builders.JWTAttribute;
import com.lanbelor.wayfconfiguration.cs.interfaces.Attribute;
import com.lanbelor.wayfserver.db.interfaces.TokenType;

import java.util.List;
import java.util.Map;

/**
 * Generic layout, which adds no attributes.
 */
public class GenericHpdLayout implements HpdLayout {

	/**
	 * None of the maps or the list is read or modified, and the token type, logger and attribute
	 * are ignored.
	 */
	@Override
	public void get(TokenType tokenTypeToBeCreated, LoggingAdapter log, Map<String, JWTAttribute> jwtList,
					Map<String, com.lanbelor.saml.assertion.builders.attributes.Attribute> samlList,
					List<Object> attributeList, Attribute attribute) {
	}

}
