/*
 * Three accounts that are not on alice's list send her IMs, giving three rows in the Chats list.
 * Each row is then opened in turn to exercise one action of the unknown-sender screen: view
 * messages puts dave on the server's list, while blocking erin and reporting frank both end with
 * their next send answered by status code 603. open is the shared step, tapping a row and checking
 * that the screen names that sender.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.UnknownBuddyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A message from someone not on the list opens the unknown-sender screen from the Chats tab; it
 * adds the sender to the contacts and opens the chat, blocks him, or reports him as spam.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class UnknownSenderTest
{
	@Test
	public void addsBlocksOrReportsTheSender()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		for (String stranger : new String[] { "dave", "erin", "frank" })
		{
			// A null display name; open then expects the screen's name line to show the login id.
			Host.server().addAccount(stranger, "pw", null);
		}
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		Peer dave = Peer.signIn("dave", "pw");
		Peer erin = Peer.signIn("erin", "pw");
		Peer frank = Peer.signIn("frank", "pw");
		dave.sendIm("alice", "hi, it's Dave");
		erin.sendIm("alice", "buy now");
		frank.sendIm("alice", "cheap pills");
		ListView chats = main.findViewById(R.id.chat_list);
		// Waits until all three IMs have arrived as separate conversations before any of them is
		// opened.
		host.await("three conversations", () -> chats.getAdapter().getCount() == 3);

		UnknownBuddyActivity screen = open(host, main, "dave");
		assertEquals("hi, it's Dave", ((TextView) screen.findViewById(R.id.buddy_text)).getText().toString());
		host.click(R.id.view_messages);
		// View messages opens the conversation, and dave is its current buddy.
		assertEquals("dave", ConversationActivity.getCurrentBuddy().getUniqueId());
		// A second session of alice reads the list the server holds: the tap stored dave under
		// Recent Buddies, while Buddies stays empty.
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");
		host.await("Dave on the server's list", () -> aliceElsewhere.buddyList().equals("Buddies:; Recent Buddies: dave"));
		host.back();

		open(host, main, "erin");
		host.click(R.id.block_user_button);
		// Confirms the block with the dialog's positive button; the screen closing is the sign
		// that the block went through.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.await("the screen closes", () -> host.top() instanceof TabHostActivity);
		// Right after the block, erin's IM to alice comes back with status code 603.
		assertEquals(603, erin.call("im/sendIM", "t", "alice", "message", "hello?").optInt("statusCode"));

		open(host, main, "frank");
		host.click(R.id.report_user_spam_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.top(TabHostActivity.class);
		// The toast text is compared literally, with the login id in it.
		assertEquals("frank was reported", ShadowToast.getTextOfLatestToast());
		// Reporting also blocks frank, giving the same 603; it is polled because the block can
		// land after the toast.
		host.await("Frank blocked", () -> frank.call("im/sendIM", "t", "alice", "message", "hello?").optInt("statusCode") == 603);
	}

	/** Taps the sender's conversation in the Chats tab. */
	private static UnknownBuddyActivity open(Host host, TabHostActivity main, String sender)
	{
		// Goes through the shared chat-opening step, which for a sender not on the list lands on
		// the unknown-sender screen.
		ChatScreens.openChat(host, main, sender);
		UnknownBuddyActivity screen = host.top(UnknownBuddyActivity.class);
		// Checks that the screen names this sender by login id, so a screen left over from an
		// earlier sender cannot pass.
		assertEquals(sender, ChatScreens.text(screen, R.id.buddy_name));
		return screen;
	}
}
