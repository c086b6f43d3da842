/*
 * Stand-in for the maker's FHIR client library: a HAPI FHIR context whose REST clients use the
 * configured client key and trust stores for https.
 */
package com.lanbelor.fhir.client;

import ca.uhn.fhir.context.FhirContext;
import ca.uhn.fhir.context.FhirVersionEnum;

import com.lanbelor.config.interfaces.security.SSLConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;

import org.apache.http.impl.client.HttpClients;

public class CustomFhirContext extends FhirContext {

	public CustomFhirContext(final FhirVersionEnum version) {
		super(version);
	}

	/** Makes the REST clients use the given TLS settings; without settings nothing changes. */
	public void setSSLContext(final SSLConfig config) throws IOException, GeneralSecurityException {
		if (config == null) {
			return;
		}
		final SSLContext context = SSLContext.getInstance(config.tlsVersion() == null ? "TLS" : config.tlsVersion());
		context.init(config.keyStore() == null ? null : config.keyStore().createKeyManagers("SunX509"),
				config.trustStore() == null ? null : config.trustStore().createTrustManagers("SunX509"), new SecureRandom());
		getRestfulClientFactory().setHttpClient(HttpClients.custom().setSSLContext(context).build());
	}
}
