/*
 * Deploys once for the class, with the journal timer's 3600 replaced by 2 and the brief identity
 * provider configured. The test signs in there, then waits until the assertions stored for that
 * user are deleted.
 */
package com.lanbelor.wayfserver.it;

import static com.lanbelor.wayfserver.it.Wayf.redirect;
import static com.lanbelor.wayfserver.it.Wayf.signInSaml;
import static com.lanbelor.wayfserver.it.Wayf.storedAssertions;
import static com.lanbelor.wayfserver.it.Wayf.token;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The journal timer, with a period of 2 seconds, and an identity provider whose assertions live 3 seconds. */
public class JournalTimerIT {

	@BeforeClass
	public static void deploy() throws Exception {
		Wayf.deploy("<timerValueDeleteJournalEvents>3600<", "<timerValueDeleteJournalEvents>2<", Wayf.BRIEF_IDP[0], Wayf.BRIEF_IDP[1]);
	}

	@Test
	public void journalTimerDeletesTheAssertionsWhoseRemoteTokenExpired() throws Exception {
		token(redirect(signInSaml("Brief")));
		// Checked before waiting, so the later zero shows a deletion and not an assertion that was
		// never stored.
		assertTrue(storedAssertions("brief-user") > 0);
		Wayf.waitFor(() -> storedAssertions("brief-user") == 0, "the expired assertion to be deleted");
	}
}
