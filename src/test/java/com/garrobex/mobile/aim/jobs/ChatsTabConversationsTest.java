/*
 * Runs one test that drives the Chats list from the app and watches the effect on the server
 * through a second Alice session. The private rows helper turns each row into "name: last message
 * (unread)". It collects the rows into a TreeSet so comparisons ignore their order. The server
 * side is read with ChatScreens.onServer, which replays that session's conversation events.
 * Because the events arrive over time, the server checks are awaited rather than asserted.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.onServer;
import static com.garrobex.mobile.aim.jobs.ChatScreens.row;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;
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

import java.util.Set;
import java.util.TreeSet;

/**
 * The Chats tab lists the open conversations with their last message and unread count; a tap
 * opens one and clears its count; closing one, and close all, end them in the list and on the server.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class ChatsTabConversationsTest
{
	@Test
	public void listsOpensAndClosesConversations()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host.server().addBuddy("alice", "carol", "Buddies");
		Host host = Host.boot();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		Peer carol = Peer.signIn("carol", "pw-carol");
		bob.sendIm("alice", "hello from bob");
		bob.sendIm("alice", "are you there?");
		carol.sendIm("alice", "carol here");

		ListView list = tabs.findViewById(R.id.chat_list);
		// Two rows mean both senders' conversations have arrived, although Bob sent two messages.
		host.await("two conversations", () -> list.getChildCount() == 2);
		// Bob's row shows his later message and a count of 2; Carol's shows her only message and
		// 1.
		assertEquals(Set.of("Bob: are you there? (2)", "Carol: carol here (1)"), rows(list));

		// Another session of alice follows her conversations on the server
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");

		View bobRow = row(list, "Bob");
		// Tapping Bob's row opens the conversation, and coming back must show his count cleared.
		list.performItemClick(bobRow, list.getPositionForView(bobRow), 0);
		host.settle();
		host.top(ConversationActivity.class);
		host.back();
		host.top(TabHostActivity.class);
		// Bob's count has gone while Carol's 1 remains, so opening one conversation clears only
		// its own.
		assertEquals(Set.of("Bob: are you there?", "Carol: carol here (1)"), rows(list));

		row(list, "Carol").performLongClick();
		// clickOnItem(2) picks the third entry of the row's long-press list, which brings up the
		// close confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		host.settle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Set.of("Bob: are you there?"), rows(list));
		// Carol's conversation is closed on the server too, as the delete event seen by the other
		// session shows.
		host.await("Carol's closed on the server", () -> onServer(aliceElsewhere).equals(Set.of("bob")));

		carol.sendIm("alice", "still there?");
		// A new message from Carol brings her row back, and the server reopens her conversation.
		host.await("Carol's new message", () -> list.getChildCount() == 2);
		host.await("Carol's reopened on the server", () -> onServer(aliceElsewhere).equals(Set.of("bob", "carol")));
		shadowOf(tabs).clickMenuItem(R.id.menu_close_all);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(Set.of(), rows(list));
		// With no rows left the empty view shows.
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.chat_list_empty).getVisibility());
		host.await("both closed on the server", () -> onServer(aliceElsewhere).isEmpty());
	}

	/** The rows as the user reads them: name, last message and the unread count when there is one. */
	private static Set<String> rows(ListView list)
	{
		// Example row: "Bob: are you there? (2)"; when the unread view is not VISIBLE the part in
		// brackets is left off.
		Set<String> rows = new TreeSet<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			TextView unread = row.findViewById(R.id.chat_unread_count);
			rows.add(((TextView) row.findViewById(R.id.buddy_name)).getText() + ": "
					+ ((TextView) row.findViewById(R.id.buddy_status)).getText()
					+ (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : ""));
		}
		return rows;
	}
}
