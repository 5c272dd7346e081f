/*
 * Runs one test that opens Bob's details from the avatar on his Friends row. From that screen it
 * starts a chat, blocks him and removes him from the contacts. openDetails reopens the details
 * screen from the Friends list each time the test comes back to it. Each change is checked against
 * the server through Bob's sendIM status or a fresh Alice session's buddy list.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.BuddyDetailsActivity;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * A friend's details, opened from his avatar in the Friends list: start a chat from there, block
 * him and remove him from the contacts; the server gets each change.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class ContactDetailsTest
{
	@Test
	public void chatsBlocksAndRemoves()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Peer bob = Peer.signIn("bob", "pw-bob");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		ChatScreens.showFriends(host, main);
		ListView contacts = main.findViewById(R.id.list_contacts);
		// Bob signed in before the app booted, so his row must turn available before the avatar is
		// used.
		host.await("Bob online", () -> Lists.rows(contacts).equals(List.of("[placeholderbuddy] Bob AIM [status_available]")));

		BuddyDetailsActivity details = openDetails(host, contacts);
		// Name and id come from separate views: "Bob" is the display name and "bob" the id.
		assertEquals("Bob bob", text(details, R.id.buddy_name) + " " + text(details, R.id.buddy_aimid));
		ImageView presence = details.findViewById(R.id.buddy_info_presence_icon);
		// getCreatedFromResId tells which drawable the presence icon was built from, here the
		// available one.
		assertEquals(R.drawable.status_available, shadowOf(presence.getDrawable()).getCreatedFromResId());

		host.click(R.id.chat_with_user_button);
		// The conversation opened is Bob's by his unique id, read from ConversationActivity's
		// static current buddy.
		assertEquals("bob", ConversationActivity.getCurrentBuddy().getUniqueId());
		host.back();
		// Back from the chat returns to the tab host, so the details are opened afresh from the
		// avatar.
		details = openDetails(host, contacts);

		host.click(R.id.block_user_button);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// details is reassigned above and so cannot be used in a lambda; shown is the effectively
		// final copy.
		Activity shown = details;
		host.await("Unblock button", () -> text(shown, R.id.block_user_button).equals("Unblock Bob"));
		assertEquals("Bob Blocked", ShadowToast.getTextOfLatestToast());
		// The server refuses Bob's IM with 603 once the block is stored.
		assertEquals(603, bob.call("im/sendIM", "t", "alice", "message", "hi").optInt("statusCode"));

		assertEquals("Remove from contacts", text(details, R.id.add_remove_user_button));
		host.click(R.id.add_remove_user_button);
		host.await("Add button", () -> text(shown, R.id.add_remove_user_button).equals("Add to contacts"));
		// A new Alice session reads the list from the server: the group "Buddies" remains with no
		// contact in it.
		assertEquals("Buddies:", Peer.signIn("alice", "pw-alice").buddyList());
	}

	private static BuddyDetailsActivity openDetails(Host host, ListView contacts)
	{
		// The tab host must be on top, or the contacts list held by the caller is not the one on
		// screen.
		host.top(TabHostActivity.class);
		// The avatar, not the row, opens the details of the first contact.
		contacts.getChildAt(0).findViewById(R.id.buddy_icon).performClick();
		host.settle();
		return host.top(BuddyDetailsActivity.class);
	}
}
