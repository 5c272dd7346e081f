/*
 * Checks that the event poll keeps delivering messages after the first one. Alice is signed in on
 * the host while a bob session sends two IMs, the second only after the first shows in the Chats
 * list. The final row check reads the last text, then the time, the unread count of 2 and bob's
 * presence icon.
 */
package com.garrobex.mobile.aim.jobs;

import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The event poll keeps running while signed in: IMs that another user sends through the server,
 * one after the other, reach my Chats list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class EventPollingTest
{
	@Test
	public void imsFromAnotherUserReachTheChatsList()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		ListView chats = main.findViewById(R.id.chat_list);

		bob.sendIm("alice", "hi alice");
		host.await("Bob's IM", () -> Lists.rows(chats).toString().contains("hi alice"));
		// Sent only after the first is visible, so it has to come through a later poll.
		bob.sendIm("alice", "still there?");
		host.await("Bob's second IM", () -> Lists.rows(chats).toString().contains("still there?"));
		// the last message, then its time and the two unread IMs
		ChatScreens.assertRow(chats, "Bob still there?", " 2 [status_available]");
	}
}
