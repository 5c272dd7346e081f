/*
 * Checks the long-press menu on messages that failed to send, using a peer who blocks and then
 * unblocks the user. Three messages fail, one is copied to the clipboard, one is removed, one is
 * resent once the block lifts, and a fourth failure is then cleared with the rest by Remove all
 * messages. The helpers read the chat's list rows: items long-presses a bubble and returns the
 * menu's titles while leaving the menu open, and choose then taps an item of that same newest
 * dialog, so the two must be called in that order.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.bubble;
import static com.garrobex.mobile.aim.jobs.ChatScreens.openChat;
import static com.garrobex.mobile.aim.jobs.ChatScreens.shown;
import static com.garrobex.mobile.aim.jobs.ChatScreens.view;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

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

import java.util.ArrayList;
import java.util.List;

/**
 * The message menu: messages that could not be sent are copied, removed one by one or all
 * together, and sent again.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class MessageMenuTest
{
	@Test
	public void failedMessagesCopiedRemovedResent()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host host = Host.boot();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		Peer bob = Peer.signIn("bob", "pw-bob");
		bob.sendIm("alice", "hi");
		ConversationActivity chat = (ConversationActivity) openChat(host, tabs, "Bob");
		// The wait puts Bob's message on screen before the block, so hi is present in every shown
		// list checked below.
		host.await("Bob's message", () -> shown(chat).contains("hi"));

		// Bob blocks alice: what she sends now fails
		bob.call("preference/setPermitDeny", "pdBlock", "alice", "pdMode", "denySome");
		EditText input = view(chat).findViewById(R.id.imText);
		View send = view(chat).findViewById(R.id.imSendButton);
		for (String text : new String[] { "one", "two", "three" })
		{
			input.setText(text);
			send.performClick();
		}
		host.await("three failed", () -> failed(chat) == 3);
		assertEquals(List.of("Resend", "Copy", "Remove message", "Remove all messages"), items(host, bubble(chat, "one")));
		choose(host, "Copy");
		ClipboardManager clipboard = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("one", clipboard.getText().toString());

		// The returned titles are not needed here; the call only opens the menu for choose.
		items(host, bubble(chat, "two"));
		choose(host, "Remove message");
		assertEquals(List.of("hi", "one", "three"), shown(chat));
		// Bob's message, on a row that showed a failed one, shows no failure
		assertEquals(2, failed(chat));

		bob.call("preference/setPermitDeny", "pdBlockRemove", "alice");
		items(host, bubble(chat, "one"));
		choose(host, "Resend");
		host.await("one at Bob", () -> bob.messages().contains("one"));
		// Trace of the failed count: three after sending, two after removing two, one after
		// resending one, with only three still failed.
		host.await("one sent", () -> failed(chat) == 1);

		bob.call("preference/setPermitDeny", "pdBlock", "alice");
		input.setText("four");
		send.performClick();
		host.await("four failed", () -> failed(chat) == 2);

		items(host, bubble(chat, "three"));
		choose(host, "Remove all messages");
		assertEquals(List.of("hi", "one"), shown(chat));
		// Remove all messages, chosen on three, also drops four, which was never long-pressed,
		// leaving only hi and the resent one; Bob has received one alone.
		assertEquals(0, failed(chat));
		assertEquals(List.of("one"), bob.messages());
	}

	/** The messages shown as not sent. */
	private static int failed(ConversationActivity chat)
	{
		// Counts rows whose fail icon is visible; only rows the list has laid out as children are
		// seen, and rows without the icon are skipped.
		ListView list = view(chat).findViewById(R.id.imConversations);
		int failed = 0;
		for (int i = 0; i < list.getChildCount(); i++)
		{
			View icon = list.getChildAt(i).findViewById(R.id.sendingStatusFailIcon);
			if (icon != null && icon.getVisibility() == View.VISIBLE)
			{
				failed++;
			}
		}
		return failed;
	}

	/** Taps the item of the open menu with the title. */
	private static void choose(Host host, String title)
	{
		// Uses the newest alert dialog, so it must follow the items call that opened the menu; a
		// missing title fails the test with that title in the message.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter adapter = menu.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i).toString().equals(title))
			{
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		}
		throw new AssertionError("no item " + title);
	}

	/** Long-presses the view and lists the items of the menu that opens. */
	private static List<String> items(Host host, View v)
	{
		// The menu is read only after settle, from the newest alert dialog.
		v.performLongClick();
		host.settle();
		ListAdapter adapter = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			titles.add(adapter.getItem(i).toString());
		}
		return titles;
	}
}
