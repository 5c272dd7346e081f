/*
 * Posts a status message through the Settings screen and its status editor, then clears it. Each
 * step is checked on the device and again in Bob's last presence event, which his separate peer
 * session receives from the server. The edit screen is reached both times by tapping the status
 * line in Settings.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.SettingsActivity;
import com.garrobex.mobile.aim.ui.lifestream.LifestreamUpdateStatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * A status message posted from Settings reaches the server and a friend sees it with my
 * presence; cleared, it goes from both.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class StatusMessageTest
{
	@Test
	public void postAndClearStatus()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		// Links bob and alice in a Buddies group, which is what lets bob's session hear alice's
		// presence.
		Host.server().addBuddy("bob", "alice", "Buddies");
		Peer bob = Peer.signIn("bob", "pw");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		SettingsActivity settings = ChatScreens.openSettings(host);

		host.click(R.id.statusText);
		((EditText) host.top(LifestreamUpdateStatusActivity.class).findViewById(R.id.status_field)).setText("At  the beach ");
		host.click(R.id.post_status);
		// Posting returns to the same Settings instance, which is why settings is compared by
		// identity.
		host.await("back in Settings", () -> host.top() == settings);
		assertEquals(settings.getString(R.string.hey_status_update_successful_toast), ShadowToast.getTextOfLatestToast());
		assertEquals("At the beach", ChatScreens.text(settings, R.id.statusText));
		// Waits rather than asserts, because the presence reaches bob's peer asynchronously.
		host.await("Bob sees my status", () -> "At the beach".equals(bob.last("presence").optString("statusMsg")));

		host.click(R.id.statusText);
		LifestreamUpdateStatusActivity edit = host.top(LifestreamUpdateStatusActivity.class);
		assertEquals("At the beach", ((EditText) edit.findViewById(R.id.status_field)).getText().toString());
		host.click(R.id.clear_status);
		// Clearing drops the statusMsg field from bob's presence altogether, while the state stays
		// online.
		host.await("Bob sees no status", () -> !bob.last("presence").has("statusMsg"));
		assertEquals("online", bob.last("presence").optString("state"));
		// With the field cleared, the post button stays disabled, so an empty status cannot be
		// posted.
		assertFalse("nothing to post", edit.findViewById(R.id.post_status).isEnabled());
		host.back();
		assertEquals("", ChatScreens.text(settings, R.id.statusText));
	}
}
