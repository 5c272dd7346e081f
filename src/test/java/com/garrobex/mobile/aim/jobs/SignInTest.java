/*
 * Drives the sign-in form by hand, from launch through the welcome button, with an account that is
 * already signed in elsewhere as away. The splash must be on top right after the tap, and the main
 * screen must then show the away presence icon in its toolbar. The Friends list must show Bob as
 * offline, since Bob never signs in.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.AimSplashActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;

/**
 * Signing in with the form shows the splash while the session starts; the first
 * events bring my info and the buddy list, and the main screen opens with the Friends list.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SignInTest
{
	@Test
	public void signInOpensMainScreenWithFriends()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Friends");
		// Alice is already signed in elsewhere, as busy: the app's session takes that from its info
		Peer.signIn("alice", "pw-alice").call("presence/setState", "view", "away");
		Host host = Host.boot();
		host.launch();
		host.click(R.id.yay_button);
		((EditText) host.top().findViewById(R.id.authpanel_username)).setText("alice");
		((EditText) host.top().findViewById(R.id.authpanel_password)).setText("pw-alice");
		host.click(R.id.authpanel_signin);
		// Right after the tap the splash is on top, before the session has started.
		host.top(AimSplashActivity.class);

		TabHostActivity main = host.awaitMainScreen();
		ImageView presence = main.findViewById(R.id.id_toolbar_presence);
		// Alice's away state, set by the other client, appears as this drawable in the toolbar.
		assertEquals("presence_available_icon_red",
				main.getResources().getResourceEntryName(shadowOf(presence.getDrawable()).getCreatedFromResId()));

		ChatScreens.showFriends(host, main);
		// Lists.rows flattens each row into one string; Bob shows as offline because he never
		// signs in.
		assertEquals(List.of("[placeholderbuddy] Bob AIM [status_offline]"),
				Lists.rows((ListView) main.findViewById(R.id.list_contacts)));
	}
}
