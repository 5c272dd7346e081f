/*
 * Turns the network off under a signed-in session, checks the offline indicator and the ongoing
 * notification's reconnect text, has Bob send a message meanwhile, then turns the network back on.
 * It expects that message in a notification, the ongoing notification back to the user's name, and
 * the indicator gone.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static com.garrobex.mobile.aim.jobs.StatusBar.ongoing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The network goes and comes back: the app shows it is not connected, then resumes its session and
 * gets what was sent meanwhile.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkReconnectTest
{
	@Test
	public void offlineShowsThenTheSessionResumes()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		Peer bob = Peer.signIn("bob", "pw");
		Host host = Host.boot();
		host.signIn("alice", "pw");

		StatusBar.network(host, false);
		assertTrue(host.describe(), host.describe().contains("#network_indicator"));
		assertEquals("Not connected. Trying to reconnect…", StatusBar.text(ongoing()));
		// Bob sends while Alice's network is off; the notification awaited later shows the message
		// was delivered after the reconnect.
		bob.sendIm("alice", "Are you there?");

		StatusBar.network(host, true);
		host.await("the message sent while away", () -> message() != null);
		assertEquals("Are you there?", StatusBar.text(message()));
		assertEquals("Alice", StatusBar.text(ongoing()));
		assertTrue(host.describe(), !host.describe().contains("#network_indicator"));
	}
}
