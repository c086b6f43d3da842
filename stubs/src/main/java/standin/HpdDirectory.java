/*
 * Stand-in for an HPD (healthcare provider directory) on FHIR DSTU3: answers the searches
 * Practitioner?identifier=<system>|<code> and PractitionerRole?practitioner=<id> (with
 * _include=PractitionerRole:organization) with search Bundles in XML, from the resources of a data
 * file (a FHIR Bundle), built with HAPI FHIR's model and parser.
 */
package standin;

import ca.uhn.fhir.context.FhirContext;

import com.lanbelor.wayfconfiguration.cs.XmlNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.hl7.fhir.dstu3.model.Bundle;
import org.hl7.fhir.dstu3.model.Practitioner;
import org.hl7.fhir.dstu3.model.PractitionerRole;
import org.hl7.fhir.dstu3.model.Resource;

public class HpdDirectory {
	private final FhirContext fhir = FhirContext.forDstu3();
	private final List<Resource> resources;

	public HpdDirectory(final XmlNode settings) throws IOException {
		try (Reader in = new FileReader(settings.child("data").file())) {
			this.resources = this.fhir.newXmlParser().parseResource(Bundle.class, in).getEntry().stream()
					.map(Bundle.BundleEntryComponent::getResource).collect(Collectors.toList());
		}
		final HttpServer server = StandIns.server(settings);
		server.createContext("/fhir/Practitioner", this::practitioners);
		server.createContext("/fhir/PractitionerRole", this::roles);
	}

	private void practitioners(final HttpExchange exchange) throws IOException {
		// Only identifier=system|value is handled, with both parts compared exactly; a FHIR server
		// also accepts a bare value, matched in any system, or system| alone.
		final String[] identifier = StandIns.parameters(exchange).getOrDefault("identifier", "|").split("\\|", 2);
		final Bundle bundle = searchSet();
		for (final Resource resource : this.resources) {
			if (resource instanceof Practitioner && ((Practitioner) resource).getIdentifier().stream()
					.anyMatch(i -> i.getSystem().equals(identifier[0]) && i.getValue().equals(identifier[1]))) {
				bundle.addEntry().setResource(resource).getSearch().setMode(Bundle.SearchEntryMode.MATCH);
			}
		}
		// Every match goes into this one Bundle with no paging links, whereas a FHIR server may
		// split a large result into pages.
		answer(exchange, bundle);
	}

	private void roles(final HttpExchange exchange) throws IOException {
		final Map<String, String> parameters = StandIns.parameters(exchange);
		final String practitioner = parameters.getOrDefault("practitioner", "");
		final Bundle bundle = searchSet();
		for (final Resource resource : this.resources) {
			if (resource instanceof PractitionerRole) {
				final PractitionerRole role = (PractitionerRole) resource;
				if (role.getPractitioner().getReferenceElement().getIdPart().equals(practitioner.replace("Practitioner/", ""))) {
					bundle.addEntry().setResource(role).getSearch().setMode(Bundle.SearchEntryMode.MATCH);
					if ("PractitionerRole:organization".equals(parameters.get("_include"))) {
						include(bundle, role.getOrganization().getReference());
					}
				}
			}
		}
		answer(exchange, bundle);
	}

	private void include(final Bundle bundle, final String reference) {
		for (final Resource resource : this.resources) {
			if (resource.getIdElement().toUnqualifiedVersionless().getValue().equals(reference)) {
				bundle.addEntry().setResource(resource).getSearch().setMode(Bundle.SearchEntryMode.INCLUDE);
			}
		}
	}

	private static Bundle searchSet() {
		final Bundle bundle = new Bundle();
		bundle.setId(UUID.randomUUID().toString());
		bundle.setType(Bundle.BundleType.SEARCHSET);
		return bundle;
	}

	private void answer(final HttpExchange exchange, final Bundle bundle) throws IOException {
		bundle.setTotal((int) bundle.getEntry().stream().filter(e -> e.getSearch().getMode() == Bundle.SearchEntryMode.MATCH).count());
		StandIns.respond(exchange, 200, "application/fhir+xml;charset=UTF-8", this.fhir.newXmlParser().encodeResourceToString(bundle));
	}
}
