/*
 * Runs one test that works through a conversation's options menu after Bob's message opens the
 * chat. Each item is chosen with ChatScreens.choose, which prepares the menu afresh so item titles
 * and presence follow the current state. Off the record and the close are checked through a second
 * Alice session on the server. The shortcut's intent is kept from the launcher broadcast and
 * started after the close, so the chat must reopen from the intent alone.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.choose;
import static com.garrobex.mobile.aim.jobs.ChatScreens.menu;
import static com.garrobex.mobile.aim.jobs.ChatScreens.onServer;
import static com.garrobex.mobile.aim.jobs.ChatScreens.openChat;
import static com.garrobex.mobile.aim.jobs.ChatScreens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;

/**
 * The conversation menu with a contact: mute, off the record on and off, the home-screen
 * shortcut, clear the history, close; the shortcut then reopens the chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class ConversationMenuTest
{
	@Test
	public void menuItemsAct()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host host = Host.boot();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		bob.sendIm("alice", "hello alice");
		// openChat waits for Bob's row in Chats and returns the screen that opens, here the
		// conversation.
		ConversationActivity chat = (ConversationActivity) openChat(host, tabs, "Bob");
		host.await("Bob's message", () -> shown(chat).contains("hello alice"));

		assertEquals("Mute sounds", menu(host, chat).findItem(R.id.mute_sounds).getTitle().toString());
		choose(host, chat, R.id.mute_sounds);
		// Muting turns the same item into "Unmute sounds"; only the re-prepared menu shows the new
		// title.
		assertEquals("Unmute sounds", menu(host, chat).findItem(R.id.mute_sounds).getTitle().toString());

		choose(host, chat, R.id.conv_set_off_the_record);
		// The server's offTheRecord value is awaited as "1"; the on-the-record item appears only
		// once the menu is prepared again.
		host.await("off the record on the server", () -> otr(aliceElsewhere).equals("1"));
		host.await("the on-the-record item", () -> menu(host, chat).findItem(R.id.conv_set_on_the_record) != null);
		choose(host, chat, R.id.conv_set_on_the_record);
		host.await("on the record on the server", () -> otr(aliceElsewhere).equals("0"));

		// This item is found by its title, not by an id.
		choose(host, chat, "Add shortcut");
		// The shortcut request is the most recent broadcast the application sent.
		Intent install = shadowOf(Host.app()).getBroadcastIntents().get(shadowOf(Host.app()).getBroadcastIntents().size() - 1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
		assertEquals("Bob", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The intent inside the broadcast is kept so it can reopen the chat once it is closed.
		Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);

		choose(host, chat, R.id.conv_clear);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(List.of(), shown(chat));
		// The server log is read for up to 15 messages with Bob; clearing must leave none.
		host.await("the chat log cleared", () -> aliceElsewhere.call("imlog/fetchStoredIMs", "to", "bob", "nToGet", "15")
				.optJSONObject("data").optJSONArray("msgs").length() == 0);

		bob.sendIm("alice", "again");
		host.await("Bob's next message", () -> shown(chat).contains("again"));
		// Bob's new message comes in before the close, so the reopened chat has one message to
		// show.
		choose(host, chat, R.id.conv_close);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(TabHostActivity.class);
		// After the close no conversation is left open on the server.
		host.await("closed on the server", () -> onServer(aliceElsewhere).equals(Set.of()));

		// The home-screen shortcut reopens the chat
		ConversationActivity reopened = (ConversationActivity) host.start(shortcut);
		assertEquals("Bob", ((TextView) reopened.findViewById(R.id.buddy_name)).getText().toString());
		// Only "again" shows: the history cleared before it does not come back from the server.
		host.await("the chat log since the clearing", () -> shown(reopened).equals(List.of("again")));
	}

	private static String otr(Peer session)
	{
		// Asks the server for the offTheRecord flag of the conversation with bob, which the test
		// expects as "1" or "0".
		return session.call("buddylist/getOTR", "t", "bob").optJSONObject("data").optString("offTheRecord");
	}
}
