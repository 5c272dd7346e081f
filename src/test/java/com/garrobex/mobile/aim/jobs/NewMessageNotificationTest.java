/*
 * Has two buddies each send one message and checks the single message notification: title and text
 * from the latest sender, number and subtext giving a count of 2, and the launcher badge at 2.
 * Sending its content intent must open Carol's conversation only and remove the notification,
 * while the badge drops to 1 for Bob's unread message.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.badge;
import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.PendingIntent;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.ui.ConversationActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * Messages that arrive while their conversations are not on screen: a status-bar notification with
 * the sender, the text and the unread count, and the count on the launcher badge; a tap on it opens
 * the conversation and clears it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class NewMessageNotificationTest
{
	@Test
	public void messageNotifiesAndTheTapOpensItsConversation() throws PendingIntent.CanceledException
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addAccount("carol", "pw", "Carol");
		Host.server().addBuddy("alice", "bob", "Friends");
		Host.server().addBuddy("alice", "carol", "Friends");
		Peer bob = Peer.signIn("bob", "pw");
		Peer carol = Peer.signIn("carol", "pw");
		Host host = Host.boot();
		// The badge launcher is installed before sign-in, ahead of any message arriving.
		StatusBar.installBadgeLauncher();
		host.signIn("alice", "pw");

		bob.sendIm("alice", "Lunch at noon?");
		carol.sendIm("alice", "Call me back");
		host.await("two unread messages", () -> message() != null && message().number == 2);
		Notification n = message();
		assertEquals("Carol", StatusBar.title(n));
		assertEquals("Call me back", StatusBar.text(n));
		assertEquals("2 unread messages", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
		assertEquals(2, badge());

		n.contentIntent.send();
		host.settle();
		// The description is taken right after the tap, so it is the screen the tap opened, and it
		// must show Carol's text but not Bob's.
		String screen = host.describe();
		host.top(ConversationActivity.class);
		assertTrue(screen, screen.contains("Call me back") && !screen.contains("Lunch at noon?"));
		assertNull(message());
		assertEquals("Bob's message is still unread", 1, badge());
	}
}
