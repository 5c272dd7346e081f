/*
 * Signs alice in and out through the main menu, then checks that the account screen lists her
 * saved account, that tapping it signs her in again, and that deleting it from its context menu
 * leaves no saved account. Bob, signed in as a separate client with alice on his list, confirms
 * each sign-in and sign-out through his presence events, which states reduces to their state
 * strings. contextMenu long-presses a row and clicks a menu item by id in the dialog Robolectric
 * records. The final relaunch checks that the deletion lasts past the current screen.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AccountActivity;
import com.garrobex.mobile.aim.ui.AimSignInActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

/**
 * After signing out, the account screen lists the account that signed in; a tap signs in with it
 * again, and its context menu removes it, after which the app starts on the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SavedAccountsTest
{
	@Test
	public void listSignInAgainAndDelete()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("bob", "alice", "Friends");
		// Bob signs in before the app boots so that his presence events cover alice's first
		// sign-in as well as everything after it.
		Peer bob = Peer.signIn("bob", "pw-bob");
		Host host = Host.boot();
		shadowOf(host.signIn("alice", "pw-alice")).clickMenuItem(R.id.menu_signout);
		host.settle();
		LinearLayout accounts = host.top(AccountActivity.class).findViewById(R.id.accountList);
		assertEquals(1, accounts.getChildCount());
		assertEquals("alice", ((TextView) accounts.getChildAt(0).findViewById(R.id.account_name)).getText().toString());

		accounts.getChildAt(0).performClick();
		TabHostActivity main = host.awaitMainScreen();
		// The whole sequence must match: first sign-in, menu sign-out, then sign-in from the saved
		// row; a missing or repeated event fails the equality.
		host.await("Bob sees Alice online again", () -> states(bob.events("presence")).equals(List.of("online", "offline", "online")));

		shadowOf(main).clickMenuItem(R.id.menu_signout);
		host.settle();
		accounts = host.top(AccountActivity.class).findViewById(R.id.accountList);
		contextMenu(host, accounts.getChildAt(0), R.id.menu_delete);
		host.top(AimSignInActivity.class);

		// Going back and launching again starts the app from scratch, so the sign-in screen here
		// shows that no saved account survived the deletion.
		host.back();
		host.launch();
		host.top(AimSignInActivity.class);
	}

	private static List<String> states(List<JSONObject> presence)
	{
		// optString gives "" for an event without a state, so such an event shows up as an empty
		// string in the list instead of throwing.
		return presence.stream().map(p -> p.optString("state")).toList();
	}

	private static void contextMenu(Host host, View row, int itemId)
	{
		row.performLongClick();
		// The long-press's context menu appears as an AlertDialog, so the latest recorded dialog
		// is that menu.
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
		{
			// Matching on the item id rather than the position keeps the helper working if the
			// menu's order changes.
			if (((MenuItem) items.getItem(i)).getItemId() == itemId)
			{
				shadowOf(menu).clickOnItem(i);
				host.settle();
				return;
			}
		}
		// Reached only when no item in the menu carries the id.
		throw new AssertionError("no such item in the context menu");
	}
}
