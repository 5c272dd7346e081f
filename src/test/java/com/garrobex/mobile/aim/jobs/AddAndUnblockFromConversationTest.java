/*
 * Sets up three accounts, with dave on alice's list and then blocked by her, while dave and carol
 * message alice from sessions of their own. Alice signs in on the device, and a second session of
 * hers changes and reads her server state behind the app's back. The test first waits for carol to
 * fall off the list, then adds her through the conversation menu and confirms the dialog. It then
 * opens dave's chat, unblocks him, and checks that his next message arrives.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.ChatScreens.choose;
import static com.garrobex.mobile.aim.jobs.ChatScreens.menu;
import static com.garrobex.mobile.aim.jobs.ChatScreens.openChat;
import static com.garrobex.mobile.aim.jobs.ChatScreens.shown;

import android.content.DialogInterface;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.TextToast;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The conversation menu with people the user does not chat with freely: a sender off the
 * friends list is added to it, and a blocked friend is unblocked.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = { UpNavigation.class, TextToast.class })
public class AddAndUnblockFromConversationTest
{
	@Test
	public void addsTheSenderAndUnblocks()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addAccount("dave", "pw-dave", "Dave");
		// Dave's place in the Buddies group makes him a friend, which is what the later block and
		// unblock act on.
		Host.server().addBuddy("alice", "dave", "Buddies");
		Peer dave = Peer.signIn("dave", "pw-dave");
		// Sent before alice has any session, so the app has to bring it in when it signs in.
		dave.sendIm("alice", "hello from dave");
		// alice blocked her friend dave before this sign-in
		Peer.signIn("alice", "pw-alice").call("preference/setPermitDeny", "pdBlock", "dave", "pdMode", "denySome");
		Host host = Host.boot();
		TabHostActivity tabs = host.signIn("alice", "pw-alice");
		// A second session of alice's, used to edit her list and to read her blocks and groups.
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");
		Peer carol = Peer.signIn("carol", "pw-carol");
		carol.sendIm("alice", "hi, I am carol");

		openChat(host, tabs, "Carol");
		host.click(R.id.view_messages);
		ConversationActivity chat = host.top(ConversationActivity.class);
		host.await("Carol's message", () -> shown(chat).contains("hi, I am carol"));
		// Viewing the messages put carol into Recent Buddies; alice takes her off the list elsewhere
		host.await("carol in Recent Buddies", () -> menu(host, chat).findItem(R.id.add_to_contacts) == null);
		aliceElsewhere.call("buddylist/removeBuddy", "buddy", "carol", "group", "Recent Buddies");
		// The add_to_contacts item shows only while carol is in no group; its coming back is the
		// sign that the app saw the removal.
		host.await("carol off the list", () -> menu(host, chat).findItem(R.id.add_to_contacts) != null);
		choose(host, chat, R.id.add_to_contacts);
		// Confirms the dialog that choosing add_to_contacts opened.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The list reads like "Buddies: dave carol"; the word boundary keeps a longer id that
		// starts with carol from matching.
		host.await("carol on the friends list", () -> aliceElsewhere.buddyList().matches(".* carol\\b.*"));
		host.await("carol's menu as a friend's", () -> menu(host, chat).findItem(R.id.add_to_contacts) == null);

		// Back leaves carol's chat for the tabs, from which dave's chat is opened.
		host.back();
		ConversationActivity blocked = (ConversationActivity) openChat(host, tabs, "Dave");
		host.await("Dave's message", () -> shown(blocked).contains("hello from dave"));
		choose(host, blocked, R.id.conv_unblock);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The blocks are compared as JSON text, so this checks that the id no longer appears in
		// the array.
		host.await("dave unblocked on the server", () -> !blocks(aliceElsewhere).contains("dave"));
		dave.sendIm("alice", "thanks");
		// A message that arrives after the unblock shows the open chat receives from dave again.
		host.await("Dave's next message", () -> shown(blocked).contains("thanks"));
	}

	// The blocked ids as the text of a JSON array, e.g. ["dave"].
	private static String blocks(Peer session)
	{
		return session.call("preference/getPermitDeny").optJSONObject("data").optJSONArray("blocks").toString();
	}
}
