/*
 * Runs two network drops in one signed-in session. After the first, the server forgets the session
 * and the test waits until Bob's presence events show Alice going offline and back online, then
 * checks that a message from Bob reaches a notification. After the second, the server ends the
 * session and the app must land on the account list, describe Session ended, and leave no ongoing
 * notification.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static com.garrobex.mobile.aim.jobs.StatusBar.ongoing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.ui.AccountActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * What the server did with the session while the network was away decides the reconnect: a session
 * it forgot is started anew, a session it ended signs the app out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NetworkReconnectSessionTest
{
	@Test
	public void forgottenSessionRestartsEndedSessionSignsOut()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		// Bob lists Alice too; isBackOnline reads her presence from the events Bob's peer
		// collects.
		Host.server().addBuddy("bob", "alice", "Friends");
		Peer bob = Peer.signIn("bob", "pw");
		Host host = Host.boot();
		host.signIn("alice", "pw");

		StatusBar.network(host, false);
		Host.server().forgetSessions("alice");
		StatusBar.network(host, true);
		host.await("alice back online in a new session", () -> isBackOnline(bob, "alice"));
		bob.sendIm("alice", "New session?");
		host.await("the message in the new session", () -> message() != null);
		assertEquals("New session?", StatusBar.text(message()));

		StatusBar.network(host, false);
		Host.server().endSession("alice");
		StatusBar.network(host, true);
		host.await("the account list", () -> host.top() instanceof AccountActivity);
		assertTrue(host.describe(), host.describe().contains("Session ended"));
		assertNull(ongoing());
	}

	/** The peer saw the user go offline and then online again. */
	private static boolean isBackOnline(Peer peer, String aimId)
	{
		// Events are read in order: wentOffline stays true once any offline state is seen, and
		// state keeps the last one, so online, offline, online gives true while online alone, or a
		// list ending on offline, gives false. Events for other users are skipped.
		boolean wentOffline = false;
		String state = null;
		for (JSONObject p : peer.events("presence"))
		{
			if (aimId.equals(p.optString("aimId")))
			{
				state = p.optString("state");
				wentOffline |= "offline".equals(state);
			}
		}
		return wentOffline && "online".equals(state);
	}
}
