/*
 * Signs alice out from the menu and checks that Bob sees her go offline and that the account
 * screen shows no dialog. She then signs in again from the saved row, and the server ends her
 * session. The app must then return to the account screen by itself, showing a dialog that says
 * why. Bob's latest presence event is the witness for each change of session.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AccountActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Signing out from the menu ends the session on the server and returns to the account
 * screen; a session that the server ends signs the app out the same way, and the account screen says
 * so.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignOutTest
{
	@Test
	public void signOutFromMenuAndByServer()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("bob", "alice", "Friends");
		// Bob is signed in first, with alice on his list, so that his presence events report her
		// going online and offline.
		Peer bob = Peer.signIn("bob", "pw-bob");
		Host host = Host.boot();
		shadowOf(host.signIn("alice", "pw-alice")).clickMenuItem(R.id.menu_signout);
		host.settle();
		host.await("Bob sees Alice signed off", () -> bob.last("presence").optString("state").equals("offline"));
		LinearLayout accounts = host.top(AccountActivity.class).findViewById(R.id.accountList);
		// A sign-out chosen by the user brings up no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		accounts.getChildAt(0).performClick();
		host.awaitMainScreen();
		host.await("Bob sees Alice online", () -> bob.last("presence").optString("state").equals("online"));
		// Ending the session on the server, rather than in the app, drives the second sign-out.
		Host.server().endSession("alice");
		host.await("the account screen", () -> host.top() instanceof AccountActivity);
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		// Only the server-ended session leaves this message on the account screen.
		assertEquals("You were signed in from another location.", message.getText().toString());
	}
}
