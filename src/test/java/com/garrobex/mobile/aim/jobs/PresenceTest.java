/*
 * Signs Alice in with Bob as a mutual buddy, shows the Friends list, and watches Bob's row go from
 * offline to available and back as his peer signs in and off. Then, with Bob signed in again, it
 * picks each presence from the toolbar dialog and waits until Bob's latest presence event and the
 * toolbar icon both match.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * A friend's sign-in and sign-out change his presence in the Friends list; my own presence,
 * set in the main screen's presence dialog, reaches the server (a friend sees it) and the toolbar icon.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PresenceTest
{
	@Test
	public void friendsPresenceAndMine()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Host.server().addBuddy("bob", "alice", "Buddies");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		ChatScreens.showFriends(host, main);
		ListView contacts = main.findViewById(R.id.list_contacts);
		assertEquals(List.of("[placeholderbuddy] Bob AIM [status_offline]"), Lists.rows(contacts));

		Peer bob = Peer.signIn("bob", "pw-bob");
		host.await("Bob online", () -> Lists.rows(contacts).equals(List.of("[placeholderbuddy] Bob AIM [status_available]")));
		bob.signOff();
		host.await("Bob offline", () -> Lists.rows(contacts).equals(List.of("[placeholderbuddy] Bob AIM [status_offline]")));

		Peer bobAgain = Peer.signIn("bob", "pw-bob");
		// Each row holds the dialog view's id name, the state Bob should see, and the toolbar
		// drawable's name; available comes last, leaving Alice online.
		String[][] choices = { { "busy", "away", "presence_available_icon_red" },
				{ "invisible", "offline", "presence_available_icon_gray" },
				{ "available", "online", "presence_available_icon_green" } };
		for (String[] choice : choices)
		{
			host.click(R.id.id_toolbar_presence);
			// The id is resolved by name at run time; a name with no id gives 0, and the click
			// below then fails.
			int row = main.getResources().getIdentifier(choice[0], "id", main.getPackageName());
			ShadowDialog.getLatestDialog().findViewById(row).performClick();
			host.await(choice[0] + " seen by Bob", () -> choice[1].equals(bobAgain.last("presence").optString("state")));
			host.await(choice[0] + " in the toolbar", () -> choice[2].equals(icon(main)));
		}
	}

	private static String icon(TabHostActivity main)
	{
		ImageView presence = main.findViewById(R.id.id_toolbar_presence);
		// Names the resource the toolbar drawable was created from, read through the shadow, so it
		// can be compared with the names in choices.
		return main.getResources().getResourceEntryName(shadowOf(presence.getDrawable()).getCreatedFromResId());
	}
}
