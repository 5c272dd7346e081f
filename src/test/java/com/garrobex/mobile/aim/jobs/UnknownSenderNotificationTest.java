/*
 * Checks that an IM from an account that is not on alice's list produces a message notification.
 * Its tap opens UnknownBuddyActivity with the sender's name and text, and the notification is gone
 * once that screen is shown. dave and alice share no buddy link, which is what makes dave a
 * stranger here.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.PendingIntent;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.ui.UnknownBuddyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A message from someone who is not on the friends list: the tap on its notification opens the
 * unknown-sender screen instead of the conversation.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UnknownSenderNotificationTest
{
	@Test
	public void tapOnAStrangersMessageOpensTheUnknownSenderScreen() throws PendingIntent.CanceledException
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("dave", "pw", "Dave");
		Peer dave = Peer.signIn("dave", "pw");
		Host host = Host.boot();
		host.signIn("alice", "pw");

		dave.sendIm("alice", "Remember me?");
		// The IM arrives asynchronously, so the test waits for the notification before reading its
		// text.
		host.await("the message", () -> message() != null);
		assertEquals("Remember me?", StatusBar.text(message()));

		// Sends the content intent as a tap would; settle runs the resulting activity start before
		// the top screen is checked.
		message().contentIntent.send();
		host.settle();
		host.top(UnknownBuddyActivity.class);
		String screen = host.describe();
		assertTrue(screen, screen.contains("\"Dave\"") && screen.contains("Remember me?"));
		// The notification is removed once the unknown-sender screen has shown the message.
		assertNull(message());
	}
}
