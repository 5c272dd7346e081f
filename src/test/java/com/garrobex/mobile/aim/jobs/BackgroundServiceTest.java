/*
 * Runs one test that follows the service's whole life: it exists after sign-in, survives with no
 * screen, and turns a polled message into a notification. The notification's tap opens the
 * conversation, and sign-out from the tab host's menu ends the service. Each step waits through
 * host.await or host.settle before it checks, because the message and the screens arrive after the
 * call that caused them.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.models.BackgroundService;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The background service runs while signed in: with every screen closed the session still polls,
 * so a message raises its notification, and the tap brings the app back into that conversation.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = UpNavigation.class)
public class BackgroundServiceTest
{
	@Test
	public void sessionKeepsPollingWithTheScreensClosed() throws PendingIntent.CanceledException
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		// Bob signs in through the server before the app boots, so he can message Alice as soon as
		// she is online.
		Peer bob = Peer.signIn("bob", "pw");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		assertNotNull("started at sign-in", host.service(BackgroundService.class));

		host.back();
		assertNull("no screen left", host.top());
		// The service is looked up again after the screens are gone; it must not have stopped with
		// them.
		assertNotNull(host.service(BackgroundService.class));
		bob.sendIm("alice", "Still there?");
		host.await("the message", () -> message() != null);
		assertEquals("Still there?", StatusBar.text(message()));

		// Sending the notification's PendingIntent is what a tap does; send can throw
		// CanceledException, hence the method's throws clause.
		message().contentIntent.send();
		host.await("the conversation", () -> host.top() instanceof ConversationActivity);
		assertTrue(host.describe(), host.describe().contains("Still there?"));

		// Back from the conversation leaves the tab host on top; its menu holds sign-out.
		host.back();
		shadowOf(host.top(TabHostActivity.class)).clickMenuItem(R.id.menu_signout);
		// Settling lets sign-out run before the service is looked up, so the null below reflects
		// the stopped service.
		host.settle();
		assertNull("stopped at sign-out", host.service(BackgroundService.class));
	}
}
