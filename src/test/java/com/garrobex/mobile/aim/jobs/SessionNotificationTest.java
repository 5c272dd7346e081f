/*
 * Signs alice in, checks that the ongoing notification is there and shows her display name, turns
 * the setting off and on in Settings, then signs out from the main menu and checks the
 * notification is gone. StatusBar.ongoing() gives null when no such notification is shown, which
 * the assertNull checks rely on.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.ongoing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * The ongoing notification shows while signed in with the setting on, follows the setting and goes
 * at sign-out.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SessionNotificationTest
{
	@Test
	public void ongoingNotificationFollowsTheSettingAndTheSession()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		assertNotNull("shown while signed in", ongoing());
		assertEquals("Alice", StatusBar.text(ongoing()));

		ChatScreens.openSettings(host);
		// Each click toggles the check row, so this turns the setting off and the next click turns
		// it on again; no settle runs between a click and its check, so the notification has to
		// follow at once.
		host.click(R.id.showSessionNotification);
		assertNull("gone with the setting off", ongoing());
		host.click(R.id.showSessionNotification);
		assertNotNull("back with the setting on", ongoing());

		// Back leaves Settings so that the main screen is on top for its menu.
		host.back();
		shadowOf(host.top(TabHostActivity.class)).clickMenuItem(R.id.menu_signout);
		host.settle();
		assertNull("gone at sign-out", ongoing());
	}
}
