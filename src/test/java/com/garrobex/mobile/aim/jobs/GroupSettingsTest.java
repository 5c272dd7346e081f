/*
 * Manages a group chat from its settings screen, reached by tapping its picture in the Friends
 * tab's group chats. In the setup, an earlier alice session creates Lunch with bob in it and joins
 * bob's Poker, then signs off before the host boots. On Lunch, which alice owns, the test checks
 * the members and invites carol. It renames the group, sets a picture through a faked gallery
 * result, removes bob and closes the group. On Poker it leaves as a plain member. Each step is
 * checked on the screen and from bob's or carol's session. openSettings, members and button are
 * the shared helpers.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.GuestActivity;
import com.garrobex.mobile.aim.ui.InviteGuestActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings of a group chat, from its picture in the Friends tab's group chats: the members,
 * a friend invited through the add-a-guest screen, the name, the picture, a member removed, the group
 * closed by its owner; and another group left by a member.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class GroupSettingsTest
{
	@Test
	public void managesOwnGroupAndLeavesAnother() throws IOException
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host.server().addBuddy("alice", "carol", "Buddies");
		Peer bob = Peer.signIn("bob", "pw-bob");
		Peer carol = Peer.signIn("carol", "pw-carol");
		// This session sets up alice's side of both groups and signs off below, before the host
		// boots.
		Peer earlier = Peer.signIn("alice", "pw-alice");
		String lunch = earlier.call("imserv/create", "friendly", "Lunch").optJSONObject("data").optString("imserv");
		earlier.call("imserv/invite", "imserv", lunch, "t", "bob");
		bob.call("imserv/join", "imserv", lunch);
		String poker = bob.call("imserv/create", "friendly", "Poker").optJSONObject("data").optString("imserv");
		bob.call("imserv/invite", "imserv", poker, "t", "alice");
		earlier.call("imserv/join", "imserv", poker);
		earlier.signOff();
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");

		GuestActivity settings = openSettings(host, main, "Lunch");
		ListView members = settings.findViewById(R.id.guest_list);
		// Alice is shown as the owner because her earlier session created Lunch.
		host.await("the members", () -> members(members).equals(List.of("Alice (Owner)", "Bob")));

		host.click(R.id.addAGuestButton);
		ListView contacts = host.top(InviteGuestActivity.class).findViewById(R.id.contact_list);
		// Carol is the only friend offered, because bob is already a member.
		assertEquals(1, contacts.getAdapter().getCount());
		assertEquals("Carol", ((TextView) contacts.getChildAt(0).findViewById(R.id.display_name)).getText().toString());
		// Tapping the contact selects carol, and the following button sends the invitation.
		contacts.getChildAt(0).findViewById(R.id.contact_container).performClick();
		host.click(R.id.button);
		host.await("carol invited", () -> members(members).equals(List.of("Alice (Owner)", "Bob", "Carol")));
		// Carol's invitation arrives as an "im" event, after which she joins, so later member
		// checks made from her session work.
		host.await("carol's invitation", () -> !carol.events("im").isEmpty());
		carol.call("imserv/join", "imserv", lunch);

		host.click(R.id.edit_picnic_name);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) rename.findViewById(R.id.group_name)).setText("Dinner");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The rename reaches bob as an imserv event whose newValue is the new name.
		host.await("the new name at bob", () -> bob.events("imserv").toString().contains("\"newValue\":\"Dinner\""));
		assertEquals("Dinner", ((TextView) settings.findViewById(R.id.edit_picnic_name)).getText().toString());

		// the picture: the gallery (there is no camera) returns a picked image
		host.click(R.id.buddy_icon);
		// A blank 96 by 96 bitmap, saved as a JPEG at quality 90 in the cache directory, stands
		// for the picked image.
		File picture = new File(Host.app().getCacheDir(), "picnic.jpg");
		try (FileOutputStream out = new FileOutputStream(picture))
		{
			Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Delivers the picked-image result straight to the settings screen, with request code 10
		// and the file's URI as the data.
		shadowOf(settings).callOnActivityResult(10, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// Requires both an iconChange event at bob and a non-empty buddyIconUrl in the group's
		// settings on the server.
		host.await("the picture at bob", () -> bob.events("imserv").toString().contains("iconChange")
				&& !bob.call("imserv/getSettings", "imserv", lunch).optJSONObject("data").optString("buddyIconUrl").isEmpty());

		// Row 1 is bob, since alice the owner is row 0. The kick item then asks for confirmation.
		Lists.contextMenu(host, members, 1, R.id.gr_menu_kick_user);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertEquals(List.of("Alice (Owner)", "Carol"), members(members));
		// The quotes around bob keep the check to a member id rather than any text containing the
		// name.
		host.await("bob removed", () -> !carol.call("imserv/getMembers", "imserv", lunch).toString().contains("\"bob\""));

		host.click(R.id.leave_picnic_button);
		// The owner's leave dialog offers to close the group chat.
		button(ShadowAlertDialog.getLatestAlertDialog(), "Close group chat").performClick();
		host.settle();
		host.top(TabHostActivity.class);
		// Polls carol's view of the closed group until the server answers getMembers with
		// statusCode 600.
		host.await("the group closed", () -> carol.call("imserv/getMembers", "imserv", lunch).optInt("statusCode") == 600);

		openSettings(host, main, "Poker");
		host.click(R.id.leave_picnic_button);
		// As a plain member of Poker, alice gets "Leave" instead.
		button(ShadowAlertDialog.getLatestAlertDialog(), "Leave").performClick();
		host.settle();
		host.top(TabHostActivity.class);
		host.await("alice gone from Poker", () -> !bob.call("imserv/getMembers", "imserv", poker).toString().contains("alice"));
	}

	/** Taps the picture of the group chat in the Friends tab's group chats. */
	private static GuestActivity openSettings(Host host, TabHostActivity main, String name)
	{
		((TabLayout) main.findViewById(R.id.tabs)).getTabAt(TabHostActivity.FRIENDS_TAB_INDEX).select();
		host.click(R.id.btn_group_chats);
		ListView groups = main.findViewById(R.id.list_groupchats);
		// The click happens inside the polled condition, so it fires once, when the row first
		// appears, and returning true ends the wait.
		host.await(name + " in the group chats", () -> {
			for (int i = 0; i < groups.getChildCount(); i++)
			{
				View row = groups.getChildAt(i);
				if (name.contentEquals(((TextView) row.findViewById(R.id.buddy_name)).getText()))
				{
					row.findViewById(R.id.buddy_icon).performClick();
					return true;
				}
			}
			return false;
		});
		host.settle();
		return host.top(GuestActivity.class);
	}

	/** The member rows as shown: the name, and "(Owner)" on the owner's row. */
	private static List<String> members(ListView list)
	{
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			// Builds every row through the adapter, so members not on screen count too. The status
			// is added in parentheses only while its view is visible, as in "Alice (Owner)".
			View row = list.getAdapter().getView(i, null, list);
			TextView status = row.findViewById(R.id.buddy_status);
			rows.add(((TextView) row.findViewById(R.id.buddy_name)).getText()
					+ (status.getVisibility() == View.VISIBLE ? " (" + status.getText() + ")" : ""));
		}
		return rows;
	}

	private static Button button(AlertDialog dialog, String label)
	{
		// Only the positive and negative buttons are checked. A label on neither fails the test
		// with an AssertionError.
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE })
		{
			if (label.contentEquals(dialog.getButton(which).getText()))
			{
				return dialog.getButton(which);
			}
		}
		throw new AssertionError("no button " + label);
	}
}
