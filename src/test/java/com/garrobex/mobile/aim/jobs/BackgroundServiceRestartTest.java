/*
 * Runs in two test methods that JUnit orders by name, so processDiesSignedIn ('p') always runs
 * before serviceRestartRestoresTheSession ('s'). The first sets up the server accounts, signs
 * Alice in and kills the process. The second adds no accounts: Bob's sign-in and Alice's stored
 * identity depend on what the first left behind. It then sees the session only through the status
 * bar's ongoing and message notifications.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static com.garrobex.mobile.aim.jobs.StatusBar.ongoing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.models.BackgroundService;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The background service restores the session when it restarts. Android kills the process of
 * an app left signed in and later restarts its sticky service in a new process; the service signs in
 * again with the stored identity, so messages arrive as before. Two processes, so two methods run in
 * order, each in a sandbox of its own: the second differs only in its graphics mode, which gives it
 * a new class loader (fresh statics), as a new process has.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BackgroundServiceRestartTest
{
	@Test
	public void processDiesSignedIn()
	{
		// These accounts and the buddy are the only server setup for both methods, so they must
		// stay in the method that sorts first.
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		// Closing the last screen means the process is killed as a signed-in app with no activity,
		// the case where only the service comes back.
		host.back();
		assertNull("no screen left", host.top());
		host.killProcess();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void serviceRestartRestoresTheSession()
	{
		// No Host.boot here and no accounts added, so the state comes from processDiesSignedIn
		// alone.
		Host host = Host.restartedProcess();
		host.restartService(BackgroundService.class);
		// The ongoing notification marks the new sign-in. Its text is the display name "Alice"
		// from addAccount, not the id "alice".
		host.await("signed in again", () -> ongoing() != null);
		assertEquals("Alice", StatusBar.text(ongoing()));

		// The message is sent only after the restart, so its notification shows the restored
		// session is polling.
		Peer.signIn("bob", "pw").sendIm("alice", "Back again?");
		host.await("the message", () -> message() != null);
		assertEquals("Back again?", StatusBar.text(message()));
	}
}
