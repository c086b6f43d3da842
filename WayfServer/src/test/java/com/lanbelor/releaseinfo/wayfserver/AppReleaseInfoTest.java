/*
 * Runs AppReleaseInfo.main with the -t flag while standard output goes to an in-memory buffer,
 * then checks that the printed text names the project and its version.
 */
package com.lanbelor.releaseinfo.wayfserver;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The release information of WayfServer, printed as text. */
public class AppReleaseInfoTest {

	@Test
	public void printsEveryValueWithT() throws Exception {
		final PrintStream stdout = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			AppReleaseInfo.main(new String[] { "-t" });
		} finally {
			// Restored in finally, so an exception from main still leaves System.out as it was for
			// later tests.
			System.setOut(stdout);
		}
		final String text = out.toString(StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Project: WayfServer") && text.contains("Version: 6.0.0"));
	}
}
