/*
 * Bob creates two group chats, Lunch and Poker, and invites alice to both; carol also joins Lunch.
 * Alice's Chats list then holds two invitation rows. The test opens the Poker row through open()
 * and declines, checking that the row goes and that the server drops alice from Poker. It opens
 * Lunch, checks the inviter and members, and joins. Messages must then pass in both directions
 * between the group chat screen and the other members' sessions.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.text;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.GroupChatInviteActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A friend's group-chat invitation waits in the Chats list; its row opens the invitation screen
 * (inviter, members). Join opens the group chat, whose messages then reach every member; Decline
 * answers the other invitation and drops its chat.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupChatInviteTest
{
	@Test
	public void joinsOneGroupChatAndDeclinesAnother()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host.server().addBuddy("alice", "carol", "Buddies");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		Peer carol = Peer.signIn("carol", "pw-carol");
		// The reply's data.imserv is the group chat's id, used later both for server calls and as
		// the address of sendIm.
		String lunch = bob.call("imserv/create", "friendly", "Lunch").optJSONObject("data").optString("imserv");
		// Repeating the "t" pair invites alice and carol in one call.
		bob.call("imserv/invite", "imserv", lunch, "t", "alice", "t", "carol");
		carol.call("imserv/join", "imserv", lunch);
		String poker = bob.call("imserv/create", "friendly", "Poker").optJSONObject("data").optString("imserv");
		bob.call("imserv/invite", "imserv", poker, "t", "alice");

		ListView chats = main.findViewById(R.id.chat_list);
		host.await("two invitations", () -> chats.getAdapter().getCount() == 2);
		open(host, chats, "Poker");
		host.click(R.id.nay_button);
		host.top(TabHostActivity.class);
		host.await("the declined chat gone", () -> chats.getAdapter().getCount() == 1);
		// The decline must reach the server, so alice no longer appears in Poker's members.
		host.await("the refusal at the server", () -> !bob.call("imserv/getMembers", "imserv", poker).toString().contains("alice"));

		open(host, chats, "Lunch");
		GroupChatInviteActivity invite = host.top(GroupChatInviteActivity.class);
		assertEquals("bob invited you to the group chat Lunch", text(invite, R.id.messageContainer));
		// Members arrive by their display names, comma-separated. Alice is not listed while she
		// has only been invited.
		host.await("the members", () -> text(invite, R.id.imserv_member).equals("Bob, Carol"));
		host.click(R.id.yay_button);
		ConversationActivity conversation = host.top(ConversationActivity.class);
		assertEquals("Lunch", text(conversation, R.id.group_chat_name));

		// Sending to the group chat's id posts to the group rather than to one user.
		bob.sendIm(lunch, "hello group");
		host.await("bob's message", () -> Lists.rows(conversation.findViewById(R.id.imConversations)).stream()
				.anyMatch(row -> row.contains("hello group")));
		((EditText) conversation.findViewById(R.id.imText)).setText("hi all");
		host.click(R.id.imSendButton);
		// A single send from alice must reach both other members.
		host.await("alice's message at bob and carol", () -> bob.messages().contains("hi all") && carol.messages().contains("hi all"));
	}

	/** Taps the Chats row of the group chat. */
	private static void open(Host host, ListView chats, String name)
	{
		// The index of the first row containing the name. get() throws when no row matches. The
		// index is used as a child index, so the list must not be scrolled.
		int row = Lists.rows(chats).indexOf(Lists.rows(chats).stream().filter(r -> r.contains(name)).findFirst().get());
		chats.performItemClick(chats.getChildAt(row), row, 0);
		host.settle();
	}
}
