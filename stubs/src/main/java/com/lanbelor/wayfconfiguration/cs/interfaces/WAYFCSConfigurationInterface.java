/*
 * Stand-in for the maker's WAYF configuration library: every value of wayf.xml, read once from
 * its root element. Each value is an element named after its getter.
 */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.config.interfaces.security.Endpoint;
import com.lanbelor.wayfconfiguration.ConfiguredIDPContainer;
import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class WAYFCSConfigurationInterface {
	private final Endpoint tcpEndpoint;
	private final Endpoint tcpEndpointNonSsl;
	private final SignerConfiguration signerConfiguration;
	private final String tokenIssuerName;
	private final String audienceRestriction;
	private final int accessTokenExpiryTime;
	private final String addressOfErrorPage;
	private final String addressOfTheWayfService;
	private final String redirectUrlUsedInReceivingAuthorizationCode;
	private final String defaultRedirectUri;
	private final String htmlTemplatePath;
	private final boolean accessToken;
	private final boolean persisting;
	private final boolean startInternalIdp;
	private final int maxNumOfPersistedEvent;
	private final int timerValueDeleteJournalEvents;
	private final String clientIdAuthenticator;
	private final String authoriza41Implementation;
	private final String rfc6749Section443Implementation;
	private final ClientIdsConfiguration clientIds;
	private final Map<String, ConfiguredIDPContainer> foreignIdPMap = new LinkedHashMap<>();
	private final AttributesToBeAdded attributesToBeAdded;
	private final WAYFDataSourceConfiguration dataSourceConfiguration;

	public WAYFCSConfigurationInterface(final XmlNode root) {
		this.tcpEndpoint = new Endpoint(root.child("TCPEndpoint"));
		this.tcpEndpointNonSsl = root.child("TCPEndpointNONSSL") == null ? null : new Endpoint(root.child("TCPEndpointNONSSL"));
		this.signerConfiguration = new SignerConfiguration(root.child("signerConfiguration"));
		this.tokenIssuerName = root.text("tokenIssuerName");
		this.audienceRestriction = root.text("audienceRestriction");
		this.accessTokenExpiryTime = root.integer("accessTokenExpiryTime", 0);
		this.addressOfErrorPage = root.text("addressOfErrorPage");
		this.addressOfTheWayfService = root.text("addressOfTheWayfService");
		this.redirectUrlUsedInReceivingAuthorizationCode = root.text("redirectUrlUsedInReceivingAuthorizationCode");
		this.defaultRedirectUri = root.text("defaultRedirectUri");
		this.htmlTemplatePath = root.child("htmlTemplatePath") == null ? null : root.child("htmlTemplatePath").file().getPath();
		this.accessToken = root.bool("accessToken");
		this.persisting = root.bool("persisting");
		this.startInternalIdp = root.bool("startInternalIdp");
		this.maxNumOfPersistedEvent = root.integer("maxNumOfPersistedEvent", 0);
		this.timerValueDeleteJournalEvents = root.integer("timerValueDeleteJournalEvents", 3600);
		this.clientIdAuthenticator = root.text("clientIdAuthenticator");
		this.authoriza41Implementation = root.text("authoriza41Implementation");
		this.rfc6749Section443Implementation = root.text("rfc6749Section443Implementation");
		this.clientIds = root.child("clientIds") == null ? null : new ClientIdsConfiguration(root.child("clientIds"));
		for (final XmlNode idp : root.child("foreignIdPMap").children("idp")) {
			final ConfiguredIDPContainer container = new ConfiguredIDPContainer(idp);
			this.foreignIdPMap.put(container.getValue(), container);
		}
		this.attributesToBeAdded = new AttributesToBeAdded(root.child("attributesToBeAdded"));
		this.dataSourceConfiguration = root.child("dataSourceConfiguration") == null ? null
				: new WAYFDataSourceConfiguration(root.child("dataSourceConfiguration"));
	}

	/** The HTTPS listener. */
	public Endpoint getTCPEndpoint() {
		return this.tcpEndpoint;
	}

	/** The plain HTTP listener, or null when there is none. */
	public Endpoint getTCPEndpointNONSSL() {
		return this.tcpEndpointNonSsl;
	}

	public SignerConfiguration getSignerConfiguration() {
		return this.signerConfiguration;
	}

	public String getTokenIssuerName() {
		return this.tokenIssuerName;
	}

	public String getAudienceRestriction() {
		return this.audienceRestriction;
	}

	public int getAccessTokenExpiryTime() {
		return this.accessTokenExpiryTime;
	}

	public String getAddressOfErrorPage() {
		return this.addressOfErrorPage;
	}

	public String getAddressOfTheWayfService() {
		return this.addressOfTheWayfService;
	}

	public String getRedirectUrlUsedInReceivingAuthorizationCode() {
		return this.redirectUrlUsedInReceivingAuthorizationCode;
	}

	public String getDefaultRedirectUri() {
		return this.defaultRedirectUri;
	}

	/** The directory searched for templates before the class path, relative to wayf.xml. */
	public String htmlTemplatePath() {
		return this.htmlTemplatePath;
	}

	/** True when tokens are answered as access_token, false when as id_token. */
	public boolean isAccessToken() {
		return this.accessToken;
	}

	public boolean isPersisting() {
		return this.persisting;
	}

	public boolean getStartInternalIdp() {
		return this.startInternalIdp;
	}

	public int getMaxNumOfPersistedEvent() {
		return this.maxNumOfPersistedEvent;
	}

	/** The period of the journal timer, in seconds. */
	public int getTimerValueDeleteJournalEvents() {
		return this.timerValueDeleteJournalEvents;
	}

	public String getClientIdAuthenticator() {
		return this.clientIdAuthenticator;
	}

	public String getAuthoriza41Implementation() {
		return this.authoriza41Implementation;
	}

	public String getRfc6749Section443Implementation() {
		return this.rfc6749Section443Implementation;
	}

	public ClientIdsConfiguration getClientIds() {
		return this.clientIds;
	}

	/** The foreign identity providers, keyed by their value. */
	public Map<String, ConfiguredIDPContainer> getForeignIdPMap() {
		return this.foreignIdPMap;
	}

	public AttributesToBeAdded getAttributesToBeAdded() {
		return this.attributesToBeAdded;
	}

	public WAYFDataSourceConfiguration getDataSourceConfiguration() {
		return this.dataSourceConfiguration;
	}
}
