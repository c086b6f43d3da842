/*
 * Connects to the HPD directory as a FHIR DSTU3 client and then passes one requested attribute
 * from the received token into the attribute list being built. get() reads the endpoint and its
 * client SSL settings from the shared configuration. It searches Practitioners by an Active
 * Directory identifier taken from the "previousSubject" SAML attribute. It then searches their
 * PractitionerRoles together with the related organizations. Finally, depending on the token type,
 * it copies the attribute named by attr from the JWT or SAML map into attributeList.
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
 * This class is an  implementation of the HPDLayout for ooeg
 *
 */
public class OoegHpdLayout implements HpdLayout {

    /**
     * Callers must supply samlList with a "previousSubject" entry even for JWT tokens, because the
     * practitioner lookup runs before the token type is checked.
     */
    @Override
    public void get(TokenType tokenTypeToBeCreated, LoggingAdapter l, Map<String, JWTAttribute> jwtList,
            Map<String, com.lanbelor.saml.assertion.builders.attributes.Attribute> samlList, List<Object> attributeList, Attribute attr) {
        l.debug("   The attribute comes from HPD");
        CustomFhirContext fhirContext=null;
        l.debug("Initializing HPD connection");
		fhirContext=new CustomFhirContext(FhirVersionEnum.DSTU3);
		WAYFCSConfigurationInterface conf=WAYFCSConfiguration.getInstance().getConfiguration();
		WAYFDataSourceConfiguration dsConf=conf.getDataSourceConfiguration();
		// A missing data source or HPD section stops the call with IllegalStateException before
		// any connection is attempted.
		if (dsConf==null) throw new IllegalStateException("HPD data source requested, but no datasource configuration found! ");
		WAYFHPDConfiguration hpdConf=dsConf.getHPDConfiguration();
		if (hpdConf==null) throw new IllegalStateException("HPD data source requested, but no HPD configuration found! ");
		l.debug("       Reading the endpoint from the configuration {}",hpdConf.getHpdEndpoint().url());
		try {
			// Any failure while building the client SSL context is logged and rethrown unchecked,
			// so no request is sent without it.
			fhirContext.setSSLContext(hpdConf.getHpdEndpoint().sslConfig(SSLConfigType.Client));
		} catch (Exception e) {
			l.error("Unable to establish the ssl context: "+e.getMessage());
			throw new IllegalStateException(e);
		}

		// With validation set to NEVER, the client does not fetch the server's capability
		// statement before its first request.
		fhirContext.getRestfulClientFactory().setServerValidationMode(ServerValidationModeEnum.NEVER);
		IGenericClient iclient=fhirContext.newRestfulGenericClient(hpdConf.getHpdEndpoint().url());
		iclient.setEncoding(EncodingEnum.XML);


		/*
		 * Chain: obtain UserName (INPUT): ActiveDirectoryAccountName
		 */
		com.lanbelor.saml.assertion.builders.attributes.Attribute att=samlList.get("previousSubject");

		// The casts require "previousSubject" to exist as a FixedAttribute with a StringAttribute
		// value; otherwise this fails with NullPointerException or ClassCastException.
		FixedAttribute attFa=(FixedAttribute)att;
		StringAttribute str=(StringAttribute)attFa.getGenericAttributeValue();
		// The search matches the identifier system and code exactly; the ids of the practitioners
		// found feed the role search that follows.
		Bundle practitioners=iclient.search().forResource(Practitioner.class).where(
				Practitioner.IDENTIFIER.exactly()
				.systemAndCode("urn:ooeg:lkh:activedirectory:id", str.getValue())).returnBundle(Bundle.class).execute();

		/*
		 * Now, pull out the Practitioner ROLE
		 */
		Bundle roles =iclient.search().forResource(PractitionerRole.class)
				.where(PractitionerRole.PRACTITIONER.hasAnyOfIds(practitioners.getEntry().stream().map(e -> e.getResource().getIdElement().getIdPart()).collect(Collectors.toList())))
				.include(PractitionerRole.INCLUDE_ORGANIZATION)
				.returnBundle(Bundle.class).execute();


		// The two branches are independent; for any other token type nothing is added to
		// attributeList.
		if (tokenTypeToBeCreated==TokenType.JWT) {
			JWTAttribute received=jwtList.get(attr.getName());
			if (received==null) {
				String error="I was searching for an attribute named "+attr.getName()+" in RECV_TOKEN as JWT, but I did not find any ";
				l.error(error);
				throw new IllegalArgumentException(error);
			}
			l.debug("       "+attr.getName()+" adding it from JWT");
			// The received attribute is added unchanged, looked up by the configured attribute
			// name.
			attributeList.add(received);
		}
		if (tokenTypeToBeCreated==TokenType.SAML2) {
			com.lanbelor.saml.assertion.builders.attributes.Attribute received=samlList.get(attr.getName());
			if (received==null) {
				String error="I was searching for an attribute named "+attr.getName()+" in RECV_TOKEN as SAML, but I did not find any ";
				l.error(error);
				throw new IllegalArgumentException(error);
			}
			l.debug("       "+attr.getName()+" adding it from SAML");
			attributeList.add(received);
		}


    }

}
