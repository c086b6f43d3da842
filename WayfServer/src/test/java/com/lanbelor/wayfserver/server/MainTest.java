/*
 * Starts Main.main on its own thread, with a pipe standing in for standard input. It polls the
 * HTTP listener on port 9080 until the WAYF page answers, checks the page's provider link, then
 * writes a newline into the pipe and waits for the port to stop accepting connections.
 */
package com.lanbelor.wayfserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.Test;

/** The QA start: Main.main with src/test/resources/application.conf and the sample wayf.xml. */
public class MainTest {

	@Test
	public void qaStartServesTheWayfPageUntilReturnIsPressed() throws Exception {
		final InputStream stdin = System.in;
		final PipedOutputStream keyboard = new PipedOutputStream();
		// The pipe must be in place before main starts, so that the newline written later reaches
		// whatever main reads from System.in.
		System.setIn(new PipedInputStream(keyboard));
		final Thread main = new Thread(() -> {
			try {
				Main.main(new String[0]);
			} catch (final IOException e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			main.start();
			HttpResponse<String> page = null;
			// Up to 120 tries, 500 ms apart, so about 60 seconds. If none answers, page stays null
			// and the test fails at the status check.
			for (int i = 0; i < 120 && page == null; i++) {
				Thread.sleep(500);
				try {
					page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9080/wayf")).build(),
							HttpResponse.BodyHandlers.ofString());
				} catch (final IOException notYet) {
					// the listener is not bound yet
				}
			}
			assertEquals(200, page.statusCode());
			assertTrue(page.body(), page.body().contains("href=\"http://127.0.0.1:9180/oidc/authorize?client_id=wayf"));

			keyboard.write('\n');
			keyboard.flush();
			// join does not fail on timeout; the probe loop below decides whether shutdown
			// happened.
			main.join(10000);
			// Up to 40 probes, 250 ms apart, so about 10 more seconds for the port to be released
			// after RETURN.
			for (int i = 0; i < 40 && listening(); i++) {
				Thread.sleep(250);
			}
			assertFalse("the listener is still bound after RETURN", listening());
		} finally {
			System.setIn(stdin);
		}
	}

	/**
	 * Counts the port as bound when a TCP connect succeeds; the socket is closed at once by
	 * try-with-resources.
	 */
	private static boolean listening() {
		try (Socket socket = new Socket("127.0.0.1", 9080)) {
			return true;
		} catch (final IOException e) {
			return false;
		}
	}
}
