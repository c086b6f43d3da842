/*
 * Stand-ins for the servers the WAYF talks to that can't be had: a foreign identity provider
 * (OpenID Connect and SAML2) and an HPD directory (FHIR DSTU3). Started by run.sh with the settings
 * file stubs/standins.xml; tests start them in their own process.
 */
package standin;

import com.lanbelor.wayfconfiguration.cs.XmlNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.opensaml.core.config.InitializationService;

public final class StandIns {
	private StandIns() {
	}

	/** Starts both stand-ins of the settings file given as the only argument; they run until the process ends. */
	public static void main(final String[] args) throws Exception {
		final XmlNode settings = XmlNode.read(new File(args[0]));
		InitializationService.initialize();
		new ForeignIdentityProvider(settings.child("identityProvider"));
		new HpdDirectory(settings.child("hpdDirectory"));
		System.out.println("Stand-ins started from " + args[0]);
	}

	/** A server on 127.0.0.1 at the port of the settings, with a thread per request. */
	static HttpServer server(final XmlNode settings) throws IOException {
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", settings.integer("port", 0)), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	/** The parameters of the query string and, for a form POST, of the body. */
	static Map<String, String> parameters(final HttpExchange exchange) throws IOException {
		final Map<String, String> parameters = new HashMap<>();
		decode(exchange.getRequestURI().getRawQuery(), parameters);
		if ("POST".equals(exchange.getRequestMethod())) {
			decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), parameters);
		}
		return parameters;
	}

	private static void decode(final String encoded, final Map<String, String> parameters) {
		if (encoded == null || encoded.isEmpty()) {
			return;
		}
		for (final String pair : encoded.split("&")) {
			final int eq = pair.indexOf('=');
			final String name = eq < 0 ? pair : pair.substring(0, eq);
			final String value = eq < 0 ? "" : pair.substring(eq + 1);
			parameters.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	static void respond(final HttpExchange exchange, final int status, final String contentType, final String body)
			throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void redirect(final HttpExchange exchange, final String location) throws IOException {
		exchange.getResponseHeaders().set("Location", location);
		exchange.sendResponseHeaders(302, -1);
		exchange.close();
	}
}
