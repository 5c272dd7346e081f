/*
 * One test makes three passes through the New chat screen, each opened from the main menu and
 * settled before the setup screen is read: a single friend, a typed number, and a group of two.
 * Bob and Carol sign in as Peers after Alice's app, so the invitations reach their event queues,
 * and the last check asks the server directly for Bob's group chats. The helpers act on the setup
 * screen as the top activity: pick() taps a friend's row by display name, and name() opens and
 * fills the name dialog.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.ChatSetupActivity;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * From the main menu's "New chat", one friend opens a chat; a typed ten-digit phone number, spaced
 * or not, is added with its country code; two friends and a group name (an empty or one-letter name
 * is refused) create a group chat on the server, invite both and open it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StartGroupChatTest
{
	@Test
	public void startsChatAndGroupChat()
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

		// With one friend picked, the button opens a one-to-one conversation, whose header shows
		// Bob.
		shadowOf(main).clickMenuItem(R.id.blmenu_startchat);
		host.settle();
		pick(host, "Bob");
		host.click(R.id.button);
		assertEquals("Bob", ((TextView) host.top(ConversationActivity.class).findViewById(R.id.buddy_name)).getText().toString());
		host.back();

		shadowOf(main).clickMenuItem(R.id.blmenu_startchat);
		host.settle();
		ViewGroup picked = host.top(ChatSetupActivity.class).findViewById(R.id.smart_input_container);
		// The number is typed into each EditText in the input container. After Add, child 0 is the
		// added entry with country code +1 and no spaces, so 555 123 4567 becomes +15551234567.
		for (int i = 0; i < picked.getChildCount(); i++)
		{
			if (picked.getChildAt(i) instanceof EditText)
			{
				((EditText) picked.getChildAt(i)).setText("555 123 4567");
			}
		}
		host.click(R.id.add_user);
		assertEquals("+15551234567", ((TextView) picked.getChildAt(0)).getText().toString());
		host.back();

		shadowOf(main).clickMenuItem(R.id.blmenu_startchat);
		host.settle();
		pick(host, "Bob");
		pick(host, "Carol");
		host.click(R.id.button);
		// With two friends picked, the button needs a group name: none gives one toast and a
		// single letter gives another.
		assertEquals("Please enter a name for your group chat", ShadowToast.getTextOfLatestToast());
		name(host, "L");
		host.click(R.id.button);
		assertEquals("The group chat name must have at least 2 characters", ShadowToast.getTextOfLatestToast());
		host.top(ChatSetupActivity.class);

		name(host, "Lunch");
		host.click(R.id.button);
		host.await("the group chat", () -> host.top() instanceof ConversationActivity);
		assertEquals("Lunch", ((TextView) host.top().findViewById(R.id.group_chat_name)).getText().toString());
		// Each invitee's first im event carries the invitation under
		// specialData.inviteMemberWithArchive, naming alice as the inviter and Lunch as the group.
		host.await("the invitations", () -> !bob.events("im").isEmpty() && !carol.events("im").isEmpty());
		for (Peer invited : new Peer[] { bob, carol })
		{
			JSONObject invite = invited.events("im").get(0).optJSONObject("specialData").optJSONObject("inviteMemberWithArchive");
			assertEquals("alice", invite.optString("invitee"));
			assertEquals("Lunch", invite.optString("groupName"));
		}
		// Bob has only been invited, not joined, yet the server already lists the group for him
		// under the name Lunch.
		assertTrue(bob.call("imserv/getMy").toString().contains("\"friendly\":\"Lunch\""));
	}

	/** Taps the friend's row in the setup screen's contact list. */
	private static void pick(Host host, String name)
	{
		ListView contacts = host.top(ChatSetupActivity.class).findViewById(R.id.contact_list);
		for (int i = 0; i < contacts.getChildCount(); i++)
		{
			// Only the rows currently laid out as children are searched, so a friend scrolled off
			// the screen is not found and the error describes the screen.
			if (name.contentEquals(((TextView) contacts.getChildAt(i).findViewById(R.id.display_name)).getText()))
			{
				contacts.getChildAt(i).findViewById(R.id.contact_container).performClick();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no contact " + name + " on " + host.describe());
	}

	/** Names the group as the user does: a touch on the name field opens the name dialog. */
	private static void name(Host host, String name)
	{
		// The dialog opens on a touch down at (1, 1) rather than a click, and settling lets it
		// show before it is read.
		host.top().findViewById(R.id.edit_picnic_name).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		host.settle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.group_name)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}
}
