/*
 * Runs one test that edits the grouped Friends list through its option menu, its context menus and
 * their dialogs. Each step types into the latest dialog with ok and then waits with await until
 * the list equals the server's answer, row by row in order. Row indexes follow the list as it
 * stands at that moment: group headers and contacts alternate as the rows show. A second Alice
 * session sets the preferences before boot and reads the buddy list at the end.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Add a group and a contact into it, rename both, delete both, from the Friends tab's menus
 * and dialogs; each change reaches the server and the list shows the server's answer. A contact
 * without a screen name is not sent.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ContactsEditTest
{
	/**
	 * Bob never signs in, so his row stays offline throughout.
	 */
	private static final String BOB = "[placeholderbuddy] Bob AIM [status_offline]";

	@Test
	public void addsRenamesAndDeletesContactsAndGroups()
	{
		Host.server().addAccount("alice", "pw-alice", "Alice");
		Host.server().addAccount("bob", "pw-bob", "Bob");
		Host.server().addAccount("carol", "pw-carol", "Carol");
		Host.server().addBuddy("alice", "bob", "Buddies");
		Peer aliceElsewhere = Peer.signIn("alice", "pw-alice");
		// Preferences are set on the server before the app boots; the grouped list with its header
		// rows is the one read below.
		aliceElsewhere.call("preference/set", "showGroups", "1", "showOfflineGrp", "0");
		Host host = Host.boot();
		TabHostActivity main = host.signIn("alice", "pw-alice");
		ChatScreens.showFriends(host, main);
		ListView contacts = main.findViewById(R.id.list_grouped_contacts);
		await(host, contacts, "[expander_open] Buddies", BOB);

		shadowOf(main).clickMenuItem(R.id.blmenu_addgroup);
		ok(host, R.id.group_name, "Work");
		// "Work" has no expander mark while it holds no contact; "Office" shows the same once Caz
		// is deleted.
		await(host, contacts, "[expander_open] Buddies", BOB, "Work");

		// an empty screen name is not sent: the next add's toast is the only one
		int toasts = ShadowToast.shownToastCount();
		shadowOf(main).clickMenuItem(R.id.blmenu_addbuddy);
		ok(host, R.id.add_buddy_screen_name, "");
		// Row 2 is the Work header, so the contact is added into that group.
		Lists.contextMenu(host, contacts, 2, R.id.menu_group_add_contact);
		ok(host, R.id.add_buddy_screen_name, "carol");
		await(host, contacts, "[expander_open] Buddies", BOB, "[expander_open] Work",
				"[placeholderbuddy] Carol AIM [status_offline]");
		host.await("the add's toast", () -> ShadowToast.shownToastCount() > toasts);
		// Exactly one toast more than before shows the empty add sent nothing, and it reads "carol
		// saved".
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals("carol saved", ShadowToast.getTextOfLatestToast());

		// Row 3 is Carol under Work; her display name becomes "Caz".
		Lists.contextMenu(host, contacts, 3, R.id.menu_edit);
		ok(host, R.id.edit_buddy_name, "Caz");
		await(host, contacts, "[expander_open] Buddies", BOB, "[expander_open] Work",
				"[placeholderbuddy] Caz AIM [status_offline]");

		Lists.contextMenu(host, contacts, 2, R.id.menu_group_edit);
		ok(host, R.id.group_name, "Office");
		await(host, contacts, "[expander_open] Buddies", BOB, "[expander_open] Office",
				"[placeholderbuddy] Caz AIM [status_offline]");

		Lists.contextMenu(host, contacts, 3, R.id.menu_delete);
		// Field 0 means a confirmation with no text field; only OK is pressed.
		ok(host, 0, null);
		await(host, contacts, "[expander_open] Buddies", BOB, "Office");

		Lists.contextMenu(host, contacts, 2, R.id.menu_group_delete);
		ok(host, 0, null);
		await(host, contacts, "[expander_open] Buddies", BOB);
		// The other session reads the server's list as "group: ids", so only Bob in Buddies
		// remains.
		assertEquals("Buddies: bob", aliceElsewhere.buddyList());
	}

	/** Types the text into the field of the dialog on screen (when there is one) and presses OK. */
	private static void ok(Host host, int field, String text)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With field 0 no view is looked up, so text may be null.
		if (field != 0)
		{
			((EditText) dialog.findViewById(field)).setText(text);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
	}

	private static void await(Host host, ListView list, String... rows)
	{
		// The list must equal the rows exactly and in order; the joined rows name the wait if it
		// times out.
		host.await(String.join(", ", rows), () -> Lists.rows(list).equals(List.of(rows)));
	}
}
