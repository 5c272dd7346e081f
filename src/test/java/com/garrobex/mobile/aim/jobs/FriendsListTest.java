/*
 * Checks the Friends tab against server state and two preferences set from alice's other session.
 * That session turns on custom groups and creates the Lunch group chat before the host boots. It
 * later turns off the Offline group while the host is running, and the list must follow. Bob signs
 * in and shows available; carol never does and shows offline. The test then filters by text and
 * switches to the group chats view.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;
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

import java.util.List;

/**
 * The Friends tab lists the server's buddy list by group with presence icons and an Offline
 * group as the host preferences say; the search field filters it; the group chats view lists the
 * user's group chats.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class FriendsListTest
{
	@Test
	public void listsGroupsPresenceAndGroupChats()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addBuddy("alice", "bob", "Friends");
		Host.server().addBuddy("alice", "carol", "Work");
		// Alice's other client: custom groups on, and a group chat of hers
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");
		aliceElsewhere.call("preference/set", "showGroups", "1");
		aliceElsewhere.call("imserv/create", "friendly", "Lunch");
		// Only bob gets a session, which makes him available while carol stays offline.
		Peer.signIn("bob", "pw-bob");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		ChatScreens.showFriends(host, main);

		ListView contacts = main.findViewById(R.id.list_grouped_contacts);
		// While the Offline group is shown, carol sits under Offline, and Work, now empty, shows
		// without an expander.
		host.await("the groups", () -> Lists.rows(contacts).equals(List.of("Buddies", "[expander_open] Friends",
				"[placeholderbuddy] Bob AIM [status_available]", "Work", "[expander_open] Offline",
				"[placeholderbuddy] Carol AIM [status_offline]")));

		// Changed while the app runs, so the list must react to the preference event and move
		// carol back under Work.
		aliceElsewhere.call("preference/set", "showOfflineGrp", "0");
		host.await("Carol back in Work", () -> Lists.rows(contacts).equals(List.of("Buddies", "[expander_open] Friends",
				"[placeholderbuddy] Bob AIM [status_available]", "[expander_open] Work",
				"[placeholderbuddy] Carol AIM [status_offline]")));

		((EditText) main.findViewById(R.id.contacts_filter_field)).setText("CAR");
		host.settle();
		assertEquals(List.of("[expander_open] Work", "[placeholderbuddy] Carol AIM [status_offline]"), Lists.rows(contacts));

		host.click(R.id.btn_group_chats);
		assertEquals(List.of("[group_regular] Lunch Group chat"), Lists.rows((ListView) main.findViewById(R.id.list_groupchats)));
	}
}
