/*
 * Runs one test that sets up blocks on both sides: Carol is blocked through the server before the
 * app starts, and Bob is blocked from the app. The blocked list in Settings is then expected to
 * hold both. Each block is also checked where it counts, through Bob's own sendIM status code: 603
 * while he is blocked and 200 once he is unblocked.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.widget.ListView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.ui.BlockedListActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Block a contact from the Friends list, see the blocked ids (the server's and the new
 * one) in Settings' blocked list and unblock one there; the server keeps the blocked from reaching me.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = TextToast.class)
public class BlockContactTest
{
	@Test
	public void blocksAndUnblocks()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addBuddy("alice", "bob", "Buddies");
		// A second Alice session blocks Carol on the server, with pdMode "denySome", before the
		// app signs in. The app must therefore read Carol's block from the server rather than
		// create it.
		Peer.signIn("alice", "pw-alice").call("preference/setPermitDeny", "pdBlock", "carol", "pdMode", "denySome");
		Peer bob = Peer.signIn("bob", "pw-bob");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		ChatScreens.showFriends(host, main);
		ListView contacts = main.findViewById(R.id.list_contacts);
		// Each row reads as icon, name, network and presence icon; the placeholders stand for
		// image resources as Lists.rows renders them.
		host.await("Bob online", () -> Lists.rows(contacts).equals(List.of("[placeholderbuddy] Bob AIM [status_available]")));

		Lists.contextMenu(host, contacts, 0, R.id.menu_block);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Once Bob is blocked his row turns offline, even though his Peer session is still signed
		// in.
		host.await("Bob blocked", () -> Lists.rows(contacts).equals(List.of("[placeholderbuddy] Bob AIM [status_offline]")));
		assertEquals(603, bob.call("im/sendIM", "t", "alice", "message", "hi").optInt("statusCode"));

		ChatScreens.openSettings(host);
		host.click(R.id.blockedList);
		ListView blocked = host.top(BlockedListActivity.class).findViewById(R.id.block_list);
		// A TreeSet compares without the list's order. Carol was never added as a buddy, and her
		// row reads "carol carol".
		assertEquals(Set.of("bob Bob", "carol carol"), new TreeSet<>(Lists.rows(blocked)));

		// indexOf finds Bob's row wherever the list puts it. performItemClick needs both the child
		// view and its position, and those agree only for rows on screen.
		int bobRow = Lists.rows(blocked).indexOf("bob Bob");
		blocked.performItemClick(blocked.getChildAt(bobRow), bobRow, bobRow);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After the unblock only Carol's row remains, which shows the server's list was read back
		// and not just edited locally.
		host.await("Bob unblocked", () -> Lists.rows(blocked).equals(List.of("carol carol")));
		assertEquals(200, bob.call("im/sendIM", "t", "alice", "message", "hi").optInt("statusCode"));
	}
}
