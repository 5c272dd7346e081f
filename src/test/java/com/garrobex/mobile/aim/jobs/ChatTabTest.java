/*
 * Runs one test: a message from Carol, who is not on Alice's list, adds one row to the Chats list
 * with an unread count of 1. The first tap opens the unknown-sender screen, and its view-messages
 * button then opens the conversation and clears the count. A second tap on the same row opens the
 * conversation directly. The checks rely on ChatScreens.assertRow, which wants exactly one row.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.UnknownBuddyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A conversation with a sender who is not on my list, in the Chats list: its row shows the
 * sender's presence and the unread count; a tap opens the unknown-sender screen first, from which the
 * conversation opens (and the count goes); after that a tap opens the conversation itself.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = UpNavigation.class)
public class ChatTabTest
{
	@Test
	public void strangersConversationOpened()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		// Carol signs in after Alice, so her IM reaches a session already running in the app.
		Peer carol = Peer.signIn("carol", "pw-carol");
		ListView chats = main.findViewById(R.id.chat_list);

		carol.sendIm("alice", "hello stranger");
		host.await("Carol's IM", () -> Lists.rows(chats).toString().contains("hello stranger"));
		// The end " 1 [status_available]" pins the unread count at 1 and Carol's presence as shown
		// in the row.
		ChatScreens.assertRow(chats, "Carol hello stranger", " 1 [status_available]");

		// There is only one row, so position 0 is Carol's; the list needs no view to handle the
		// click.
		chats.performItemClick(null, 0, 0);
		host.settle();
		UnknownBuddyActivity unknown = host.top(UnknownBuddyActivity.class);
		assertEquals("hello stranger", ((TextView) unknown.findViewById(R.id.buddy_text)).getText().toString());
		host.click(R.id.view_messages);
		// The result is unused; the call stands for its check of the screen on top.
		host.top(ConversationActivity.class);
		host.back();
		// The end has lost " 1": opening the conversation cleared the unread count.
		ChatScreens.assertRow(chats, "Carol hello stranger", " [status_available]");

		// Carol is no stranger now: the row opens the conversation itself
		chats.performItemClick(null, 0, 0);
		host.settle();
		host.top(ConversationActivity.class);
	}
}
