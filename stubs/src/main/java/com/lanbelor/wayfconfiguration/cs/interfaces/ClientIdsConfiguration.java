/* Stand-in for the maker's WAYF configuration library: the OAuth2 clients of wayf.xml. */
package com.lanbelor.wayfconfiguration.cs.interfaces;

import com.lanbelor.wayfconfiguration.cs.XmlNode;

import java.util.ArrayList;
import java.util.List;

public class ClientIdsConfiguration {
	private final List<ClientId> clientIds = new ArrayList<>();

	ClientIdsConfiguration(final XmlNode node) {
		for (final XmlNode c : node.children("clientId")) {
			this.clientIds.add(new ClientId(c));
		}
	}

	public List<ClientId> getClientIds() {
		return this.clientIds;
	}
}
