package com.lanbelor.wayfserver.hpd;

import akka.event.LoggingAdapter;

import com.lanbelor.jwtutils.builders.JWTAttribute;
import com.lanbelor.wayfconfiguration.cs.interfaces.Attribute;
import com.lanbelor.wayfserver.db.interfaces.TokenType;

import java.util.List;
import java.util.Map;

public interface HpdLayout {

    /**
     * This method is able to retrieve the data from a pre-configured datasource
     * (e.g. HPD) and set them inside the configured attributes (e.g. roles)
     * inside the list given as parameter. An important point is that some of
     * the attributes could be obtained from the HPD as well as from the
     * incoming token.
     *
     * @param tokenTypeToBeCreated the type of the token to be created
     * @param l the logger class
     * @param jwtList the JWT attributes present
     * @param samlList the SAML attributes present
     * @param attributeList the attributes list to be updated
     * @param attribute the jwt/saml attribute to add in the destination list
     */
    public void get(TokenType tokenTypeToBeCreated, LoggingAdapter l, Map<String, JWTAttribute> jwtList, Map<String, com.lanbelor.saml.assertion.builders.attributes.Attribute> samlList, List<Object> attributeList, Attribute attribute);
}
