/*
 * Checks which small presence drawable UserProxy picks for each state, how blocking overrides that
 * choice, and the order the presence comparator gives. buddy wraps a fresh User with a name and a
 * state. icon maps a drawable id back to its name so that failures read as names, and falls back
 * to the raw number for any other id.
 */
package com.garrobex.mobile.aim.ui.data;

import static org.junit.Assert.assertEquals;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.utils.Comparatives;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The presence icon a buddy shows, on which the lists, BuddyListProxy's presence groups and the
 * presence sort rest: the same choice as ContactListAdapter makes.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class UserProxyTest
{
	@Test
	public void iconForEachState()
	{
		// Pairs of state and expected icon: online and idle share available, away and occupied
		// share away, and invisible, offline, notFound and a null state all show offline.
		String[][] states = { { "online", "status_available" }, { "idle", "status_available" },
				{ "away", "status_away" }, { "occupied", "status_away" }, { "mobile", "status_mobile" },
				{ "invisible", "status_offline" }, { "offline", "status_offline" }, { "notFound", "status_offline" },
				{ null, "status_offline" } };
		for (String[] state : states)
		{
			// The state is the assertion message, so a failure names the state that went wrong.
			assertEquals(state[0], state[1], icon(buddy("bob", state[0]).getPresenceIconSmall(false)));
		}
	}

	@Test
	public void blockedBuddyShowsOfflineUnlessAsked()
	{
		UserProxy bob = buddy("bob", "online");
		bob.getUser().setBlocked(true);
		// A blocked buddy shows offline unless true is passed, which brings back the real
		// presence.
		assertEquals("status_offline", icon(bob.getPresenceIconSmall(false)));
		assertEquals("status_available", icon(bob.getPresenceIconSmall(true)));
	}

	@Test
	public void presenceSortPutsAvailableThenAwayThenTheRest()
	{
		List<UserProxy> buddies = new ArrayList<>(Arrays.asList(buddy("amy", "offline"), buddy("eve", "mobile"),
				buddy("bea", "away"), buddy("dan", "online"), buddy("cal", "idle"), buddy("abe", "occupied")));
		buddies.sort(new Comparatives.UserProxyPresenceNameComparable());
		List<String> order = new ArrayList<>();
		for (UserProxy b : buddies)
		{
			order.add(b.getLabel());
		}
		// Available first (cal idle, dan online), then away (abe occupied, bea away), then the
		// rest (amy offline, eve mobile); names sort alphabetically within each group, whatever
		// the state.
		assertEquals(List.of("cal", "dan", "abe", "bea", "amy", "eve"), order);
	}

	private static UserProxy buddy(String name, String state)
	{
		return new UserProxy(new User(name, state));
	}

	private static String icon(int id)
	{
		return id == R.drawable.status_available ? "status_available"
				: id == R.drawable.status_away ? "status_away"
						: id == R.drawable.status_mobile ? "status_mobile"
								: id == R.drawable.status_offline ? "status_offline" : Integer.toString(id);
	}
}
