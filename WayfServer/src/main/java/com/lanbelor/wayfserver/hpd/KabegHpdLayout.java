/*
 * Resolves one attribute for a token being issued when the attribute's source is the HPD
 * directory. It reads the HPD endpoint from the shared WAYFCSConfiguration singleton and builds a
 * DSTU3 FHIR client with that endpoint's client SSL settings. It then searches Practitioner by the
 * identifier carried in the "previousSubject" SAML attribute, and searches PractitionerRole, with
 * Organization included, for the practitioners found. Finally it copies the attribute of the same
 * name from the received JWT or SAML map into attributeList, chosen by the type of token to be
 * created.
 */
package com.lanbelor.wayfserver.hpd;

import akka.event.LoggingAdapter;

import ca.uhn.fhir.context.FhirVersionEnum;
import ca.uhn.fhir.rest.api.EncodingEnum;
import ca.uhn.fhir.rest.client.api.IGenericClient;
import ca.uhn.fhir.rest.client.api.ServerValidationModeEnum;

import com.lanbelor.config.interfaces.security.SSLConfigType;
import com.lanbelor.fhir.client.CustomFhirContext;
import com.lanbelor.jwtutils.builders.JWTAttribute;
import com.lanbelor.saml.assertion.builders.attributes.FixedAttribute;
import com.lanbelor.saml.assertion.builders.attributes.StringAttribute;
import com.lanbelor.wayfconfiguration.cs.WAYFCSConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.Attribute;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFCSConfigurationInterface;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFDataSourceConfiguration;
import com.lanbelor.wayfconfiguration.cs.interfaces.WAYFHPDConfiguration;
import com.lanbelor.wayfserver.db.interfaces.TokenType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.hl7.fhir.dstu3.model.Bundle;
import org.hl7.fhir.dstu3.model.Practitioner;
import org.hl7.fhir.dstu3.model.PractitionerRole;

/**
 * HPD layout that looks up the practitioner by the identifier system "urn:kabeg:lkh:activedirectory:id".
 */
public class KabegHpdLayout implements HpdLayout {

    /**
     * Throws IllegalStateException when the data source or HPD configuration is absent or SSL
     * setup fails, and IllegalArgumentException when the requested attribute is not in the
     * received token map; attributeList is the caller's output list and is only appended to.
     */
    @Override
    public void get(
            TokenType tokenTypeToBeCreated,
            LoggingAdapter log,
            Map<String, JWTAttribute> jwtList,
            Map<String, com.lanbelor.saml.assertion.builders.attributes.Attribute> samlList,
            List<Object> attributeList,
            Attribute attribute) {

        log.debug("   The attribute comes from HPD");
        CustomFhirContext fhirContext = null;
        log.debug("Initializing HPD connection");
        // A fresh context and client are built on every call, so nothing is reused between
        // lookups.
        fhirContext = new CustomFhirContext(FhirVersionEnum.DSTU3);
        WAYFCSConfigurationInterface conf = WAYFCSConfiguration.getInstance().getConfiguration();
        WAYFDataSourceConfiguration dsConf = conf.getDataSourceConfiguration();
        if (dsConf == null) {
            throw new IllegalStateException("HPD data source requested, but no datasource configuration found! ");
        }
        WAYFHPDConfiguration hpdConf = dsConf.getHPDConfiguration();
        if (hpdConf == null) {
            throw new IllegalStateException("HPD data source requested, but no HPD configuration found! ");
        }
        log.debug("       Reading the endpoint from the configuration {}", hpdConf.getHpdEndpoint().url());
        try {
            // Any failure while building the SSL context is logged and rethrown as
            // IllegalStateException, so no request is sent without it.
            fhirContext.setSSLContext(hpdConf.getHpdEndpoint().sslConfig(SSLConfigType.Client));
        } catch (Exception e) {

            log.error("Unable to establish the ssl context: " + e.getMessage());
            throw new IllegalStateException(e);
        }

        // NEVER skips fetching the server's capability statement before the first request.
        fhirContext.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);

        IGenericClient iclient = fhirContext.newRestfulGenericClient(hpdConf.getHpdEndpoint().url());
        //enforce the client to use the xml format everytime
        iclient.setEncoding(EncodingEnum.XML);

        // This is read whatever the token type, so samlList must hold "previousSubject" as a
        // FixedAttribute whose generic value is a StringAttribute; otherwise the casts throw
        // ClassCastException, or a missing entry leads to a NullPointerException.
        com.lanbelor.saml.assertion.builders.attributes.Attribute att = samlList.get("previousSubject");
        FixedAttribute attFa = (FixedAttribute)att;
        StringAttribute stringAttr = (StringAttribute)attFa.getGenericAttributeValue();
        Bundle practitioners = iclient
                .search()
                .forResource(Practitioner.class)
                .where(Practitioner.IDENTIFIER.exactly().systemAndCode("urn:kabeg:lkh:activedirectory:id",stringAttr.getValue()))
                .returnBundle(Bundle.class)
                .execute();

        // Uses only the logical id part of each Practitioner found, so
        // "Practitioner/42/_history/3" contributes "42"; the include asks the server to return
        // each role's Organization in the same bundle.
        Bundle roles = iclient
                .search()
                .forResource(PractitionerRole.class)
                .where(PractitionerRole.PRACTITIONER.hasAnyOfIds(practitioners.getEntry().stream().map(e -> e.getResource().getIdElement().getIdPart()).collect(Collectors.toList()))).include(PractitionerRole.INCLUDE_ORGANIZATION)
                .returnBundle(Bundle.class)
                .execute();

        ////// ACTUAL ATTRIBUTE RETRIEVAL
        if (tokenTypeToBeCreated == TokenType.JWT) {
            //add it from jwt
            JWTAttribute received = jwtList.get(attribute.getName());
            // The name is matched exactly as the map key, and a missing attribute aborts the whole
            // lookup rather than being skipped.
            if (received == null) {
                String error = "I was searching for an attribute named " + attribute.getName() + " in RECV_TOKEN as JWT, but I did not find any ";
                log.error(error);
                throw new IllegalArgumentException(error);
            }
            log.debug("       " + attribute.getName() + " adding it from JWT");
            attributeList.add(received);
        }

        // The two ifs test one enum value, so at most one branch runs, and any other token type
        // adds nothing to attributeList.
        if (tokenTypeToBeCreated == TokenType.SAML2) {
            //add it from saml
            com.lanbelor.saml.assertion.builders.attributes.Attribute received = samlList.get(attribute.getName());
            if (received == null) {
                String error = "I was searching for an attribute named " + attribute.getName() + " in RECV_TOKEN as SAML, but I did not find any ";
                log.error(error);
                throw new IllegalArgumentException(error);
            }
            log.debug("       " + attribute.getName() + " adding it from SAML");
            attributeList.add(received);

        }
    }


}
