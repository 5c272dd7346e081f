/*
 * A single Robolectric scenario puts accounts and buddy groups on the server, boots the app
 * through Host, and signs Alice in on a simulated mobile network. It then goes through the
 * Settings rows in turn and checks each effect from a second viewpoint: Bob's Peer session for
 * presence, icon, name and messages, the status bar for notifications, and the Friends tab for
 * list changes. All steps share one Settings activity and one server state, so their order
 * matters; the Wi-Fi step depends on the network set before sign-in, and the last sign-in depends
 * on preferences written earlier. The private helpers read the screen as the user sees it: shown()
 * lays out the window before list children are read, and option(), row() and checked() read fixed
 * children of a settings row.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.AccountActivity;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.SettingsActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings, opened from the main menu, and what each setting does: presence and the buddy icon
 * (picked, scaled, uploaded) reach a friend, my name is read from and written to the member directory,
 * the sound and LED go into the message notification, the contact-list settings change the Friends
 * list and (with everything off the record) reach the server and come back from it at the next
 * sign-in, Wi-Fi only drops the connection on mobile data, quiet hours keep their times (also one
 * picked across a turn of the device), the larger font refreshes the tabs, Enter stops sending, and
 * Sign out signs out. (The session notification setting is SessionNotificationTest's, what quiet
 * hours silence NewMessageSilenceTest's.)
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp", shadows = UpNavigation.class)
public class SettingsTest
{
	@Test
	public void settingsTakeEffect() throws Exception
	{
		// Display names are the screen names with a capital first letter, e.g. "amy" gives "Amy",
		// which is the text the list rows are compared with.
		for (String name : new String[] { "alice", "bob", "amy", "aaron" })
		{
			Host.server().addAccount(name, "pw", Character.toUpperCase(name.charAt(0)) + name.substring(1));
		}
		// Alice's own list has Bob and Amy under Friends and Aaron under Work; Aaron never signs
		// in, so he stays offline for the whole test.
		Host.server().addBuddy("alice", "bob", "Friends");
		Host.server().addBuddy("alice", "amy", "Friends");
		Host.server().addBuddy("alice", "aaron", "Work");
		Host.server().addBuddy("bob", "alice", "Buddies");
		// A separate client signs in as Alice before the app does, only to set her directory name,
		// and signs off again before the app boots.
		Peer otherClient = Peer.signIn("alice", "pw");
		otherClient.call("memberDir/update", "set", "firstName=Alice", "set", "lastName=Liddell");
		otherClient.signOff();
		Peer bob = Peer.signIn("bob", "pw");
		// Amy is online but away, so sorting by status later moves Bob, who is online, ahead of
		// her.
		Peer.signIn("amy", "pw").call("presence/setState", "view", "away");
		Host host = Host.boot();
		// Set before sign-in: the active network is mobile data and Wi-Fi is disconnected, so the
		// Wi-Fi only setting later finds no Wi-Fi to stay on.
		onMobileData();
		TabHostActivity main = host.signIn("alice", "pw");
		ChatScreens.showFriends(host, main);
		assertEquals(List.of("Bob", "Amy", "Aaron"), shownRows(main, R.id.list_contacts));
		// The ongoing notification shows Alice's display name while connected; the Wi-Fi step
		// later compares it with this text again.
		assertEquals("Alice", StatusBar.text(StatusBar.ongoing()));

		SettingsActivity settings = ChatScreens.openSettings(host);
		// The name row is filled after the directory answers, so it is awaited. Its value is the
		// first and last name set by the other client, joined by a space.
		host.await("my name from the directory", () -> "Alice Liddell".equals(option(settings, R.id.myname)));

		// The Busy choice reaches the server as the away state. Bob's latest presence event
		// therefore reads away, and the Settings icon shows the away drawable.
		host.click(R.id.id_img_presence);
		ShadowDialog.getLatestDialog().findViewById(R.id.busy).performClick();
		host.await("Bob sees me busy", () -> "away".equals(bob.last("presence").optString("state")));
		assertEquals("status_away", drawableName(settings.findViewById(R.id.id_img_presence)));

		host.click(R.id.buddyIcon);
		// The picker's answer is simulated: the result for the image ACTION_GET_CONTENT intent is
		// the file URI of a 256 by 384 blue PNG written by picture().
		shadowOf(settings).receiveResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(picture(256, 384))));
		host.await("Bob sees my icon", () -> !bob.last("presence").optString("buddyIcon").isEmpty());
		// The icon URL from Bob's presence is fetched directly. A first byte of 0xFF starts a JPEG
		// marker, and a 64 by 64 decode shows that the 256 by 384 picture was scaled and cropped
		// to a square.
		try (InputStream in = new URL(bob.last("presence").optString("buddyIcon")).openStream())
		{
			byte[] jpeg = in.readAllBytes();
			assertEquals("a JPEG", 0xFF, jpeg[0] & 0xFF);
			Bitmap icon = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
			assertEquals("scaled and cropped square", List.of(64, 64), List.of(icon.getWidth(), icon.getHeight()));
		}
		ImageView myIcon = settings.findViewById(R.id.buddyIcon);
		// A drawable inflated from a resource reports a nonzero id in Robolectric. An id of 0 with
		// an intrinsic width of 64 means the view now shows the uploaded bitmap rather than a
		// resource image.
		host.await("my new icon in Settings", () -> shadowOf(myIcon.getDrawable()).getCreatedFromResId() == 0
				&& myIcon.getDrawable().getIntrinsicWidth() == 64);

		host.click(R.id.myname);
		// Both names contain a space, so the check shows that first and last name are kept apart
		// on the way through the directory and are joined only for display.
		AlertDialog nameDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) nameDialog.findViewById(R.id.first_name)).setText("Mary Ann");
		((EditText) nameDialog.findViewById(R.id.last_name)).setText("van Dyke");
		nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.await("my new name in the directory", () -> {
			// Bob reads Alice's entry; the reply nests the profile as data.infoArray[0].profile.
			JSONObject me = bob.call("memberDir/get", "t", "alice").optJSONObject("data").optJSONArray("infoArray")
					.optJSONObject(0).optJSONObject("profile");
			return "Mary Ann".equals(me.optString("firstName")) && "van Dyke".equals(me.optString("lastName"));
		});
		host.await("my new name shown", () -> "Mary Ann van Dyke".equals(option(settings, R.id.myname)));

		// choose() also asserts that the row shows the picked entry afterwards.
		choose(host, R.id.sounds, "Pop");
		choose(host, R.id.led, "Red");
		bob.sendIm("alice", "ding");
		host.await("Bob's message notified", () -> StatusBar.message() != null);
		// Sound and LED are read from the channel of the new-message notification. Pop maps to the
		// android.resource URI of the raw sound, and Red maps to Color.RED.
		NotificationChannel channel = notifications().getNotificationChannel(StatusBar.message().getChannelId());
		assertEquals(Uri.parse("android.resource://" + settings.getPackageName() + "/" + R.raw.sounds_pop), channel.getSound());
		assertEquals(Color.RED, channel.getLightColor());

		// the contact list settings: my groups, then sorted by status, then no offline group
		host.click(R.id.showCustomGroups);
		// With my groups on, each group header is followed by its members, and offline friends are
		// gathered under Offline. So Work is an empty header and Aaron comes after Offline.
		assertEquals(List.of("Buddies", "Friends", "Amy", "Bob", "Work", "Offline", "Aaron"),
				shownRows(main, R.id.list_grouped_contacts));
		host.click(R.id.sortContactsBy);
		// Item 1 of the sort dialog is the Status order. The row then reads Status, and Bob
		// (online) comes before Amy (away) within Friends.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		host.settle();
		assertEquals("Status", option(settings, R.id.sortContactsBy));
		assertEquals(List.of("Buddies", "Friends", "Bob", "Amy", "Work", "Offline", "Aaron"),
				shownRows(main, R.id.list_grouped_contacts));
		host.click(R.id.showOfflineGroup);
		// With the Offline group off, Aaron is listed under Work and the Offline header
		// disappears.
		assertEquals(List.of("Buddies", "Friends", "Bob", "Amy", "Work", "Aaron"), shownRows(main, R.id.list_grouped_contacts));
		// Unticking this row stops history being kept; after sign-out the server's globalOTR reads
		// 1 for it.
		host.click(R.id.onTheRecord);
		assertFalse("history no longer kept", checked(settings, R.id.onTheRecord));

		// Wi-Fi only on mobile data drops the connection: the ongoing notification switches to the
		// not-connected text. Bob's message sent meanwhile is not notified, so after 1.5 s the
		// latest message notification still reads ding.
		host.click(R.id.show_wifi_setting);
		assertEquals(settings.getString(R.string.aim_not_connected), StatusBar.text(StatusBar.ongoing()));
		bob.sendIm("alice", "over Wi-Fi only");
		host.pass(1500);
		assertEquals("ding", StatusBar.text(StatusBar.message()));
		// Turning the setting off reconnects; the message sent while disconnected is then
		// notified, and the name comes back in the ongoing notification.
		host.click(R.id.show_wifi_setting);
		host.await("the message after reconnecting", () -> "over Wi-Fi only".equals(StatusBar.text(StatusBar.message())));
		assertEquals("Alice", StatusBar.text(StatusBar.ongoing()));

		host.click(R.id.id_notification_mute);
		host.click(R.id.id_quit_hr_time_from);
		// The device turns while the From picker is open, so the picked time must survive the
		// activity being recreated. 22:30 is later shown as 10:30 PM.
		host.rotate();
		ChatScreens.pickTime(host, 22, 30);
		ChatScreens.setTime(host, R.id.id_quit_hr_time_to, 7, 0);
		host.click(R.id.useLargerFont);
		host.click(R.id.sendMessageOnEnter);
		host.back();
		// Child 2 of the grouped list is the first friend row after the Buddies and Friends
		// headers, which is Bob. With the larger font his name is 20 sp, found by dividing its
		// pixel size by the pixels of one sp.
		TextView shownName = shown(main.findViewById(R.id.list_grouped_contacts)).get(2).findViewById(R.id.buddy_name);
		assertEquals("the tabs refresh with the larger font", 20f, shownName.getTextSize() / sp(main), 0.01f);

		ListView contacts = main.findViewById(R.id.list_grouped_contacts);
		contacts.performItemClick(shown(contacts).get(2), 2, 0);
		host.settle();
		EditText input = host.top(ConversationActivity.class).findViewById(R.id.imText);
		input.append("not sent");
		// With send on Enter off, Enter must not send. After 500 ms Bob has no messages and the
		// typed text is still at the start of the field; startsWith allows whatever Enter added
		// after it.
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.pass(500);
		assertTrue("Enter does not send", bob.messages().isEmpty() && input.getText().toString().startsWith("not sent"));
		host.back();

		SettingsActivity again = ChatScreens.openSettings(host);
		// A new Settings screen reads back the quiet hours, so the times were stored and not only
		// shown. 07:00 keeps its leading zero.
		assertEquals(List.of("Start from 10:30 PM", "End at 07:00 AM"), List.of(row(again, R.id.id_quit_hr_time_from),
				row(again, R.id.id_quit_hr_time_to)));
		host.click(R.id.btn_sign_out);
		host.await("the account list", () -> host.top() instanceof AccountActivity);
		// Signing out ends the session on the server, and Bob sees Alice's presence go offline.
		host.await("Bob sees me signed out", () -> "offline".equals(bob.last("presence").optString("state")));

		// the contact-list settings are on the server; another client keeps history again
		otherClient = Peer.signIn("alice", "pw");
		// The server holds 1, 0, 1 for showGroups, showOfflineGrp and globalOTR, matching my
		// groups on, Offline group off and history off the record. The other client then sets
		// globalOTR to 0 so the app can be seen taking the server's value.
		JSONObject prefs = otherClient.call("preference/get").optJSONObject("data");
		assertEquals(List.of(1, 0, 1), List.of(prefs.optInt("showGroups"), prefs.optInt("showOfflineGrp"), prefs.optInt("globalOTR")));
		otherClient.call("preference/set", "globalOTR", "0");
		otherClient.signOff();
		((ViewGroup) host.top().findViewById(R.id.accountList)).getChildAt(0).performClick();
		host.await("signed in again", () -> host.top() instanceof TabHostActivity);
		SettingsActivity next = ChatScreens.openSettings(host);
		// The three rows come from the server: On the record is checked again only because
		// globalOTR was changed to 0 by the other client.
		host.await("the settings from the server", () -> checked(next, R.id.showCustomGroups)
				&& !checked(next, R.id.showOfflineGroup) && checked(next, R.id.onTheRecord));
	}

	private static void onMobileData()
	{
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
	}

	private static NotificationManager notifications()
	{
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** Taps a choice row and picks the entry with the text from its dialog. */
	private static void choose(Host host, int row, String entry)
	{
		// The dialog is the latest alert, and entries are matched by their text. When none
		// matches, the AssertionError names the missing entry.
		host.click(row);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < dialog.getListView().getCount(); i++)
		{
			if (entry.equals(dialog.getListView().getItemAtPosition(i).toString()))
			{
				shadowOf(dialog).clickOnItem(i);
				host.settle();
				assertEquals(entry, option(host.top(), row));
				return;
			}
		}
		throw new AssertionError("no " + entry);
	}

	/** The rows the list shows on the screen, by their first text. */
	private static List<String> shownRows(Activity a, int list)
	{
		List<String> rows = new ArrayList<>();
		for (View row : shown(a.findViewById(list)))
		{
			rows.add(firstText(row));
		}
		return rows;
	}

	/**
	 * Measuring with the root's current size and EXACTLY specs, then laying it out, makes the list
	 * rebuild its children from the current adapter data. Without it the children could still be
	 * those of an earlier layout.
	 */
	private static List<View> shown(ViewGroup list)
	{
		// a frame of the screen: what the list shows after its next layout
		View root = list.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			rows.add(list.getChildAt(i));
		}
		return rows;
	}

	private static String firstText(View v)
	{
		// An invisible or gone view gives null, so a hidden text never counts as a row's label.
		if (v.getVisibility() != View.VISIBLE)
		{
			return null;
		}
		// Empty texts are skipped too. The search is depth-first, so the first visible non-empty
		// text in child order is returned.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
		{
			return ((TextView) v).getText().toString();
		}
		if (v instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				String text = firstText(((ViewGroup) v).getChildAt(i));
				if (text != null)
				{
					return text;
				}
			}
		}
		return null;
	}

	/** The value a choice row shows (its second text). */
	private static String option(Activity a, int row)
	{
		// Child 1 of a choice row's layout holds the value text.
		return ((TextView) ((ViewGroup) a.findViewById(row)).getChildAt(1)).getText().toString();
	}

	/** A check row's label and hint, e.g. "Start from 10:30 PM". */
	private static String row(Activity a, int row)
	{
		View r = a.findViewById(row);
		return ((TextView) r.findViewById(R.id.label)).getText() + " " + ((TextView) r.findViewById(R.id.hintText)).getText();
	}

	private static boolean checked(Activity a, int row)
	{
		return ((CheckBox) a.findViewById(row).findViewById(R.id.checkBox)).isChecked();
	}

	private static String drawableName(ImageView v)
	{
		// Works only for a drawable created from a resource; for id 0 getResourceEntryName throws.
		return v.getResources().getResourceEntryName(shadowOf(v.getDrawable()).getCreatedFromResId());
	}

	private static float sp(Activity a)
	{
		// Pixels for 1 sp on the current display, so a text size in pixels divided by it gives sp.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, a.getResources().getDisplayMetrics());
	}

	/** A picture in the gallery, as a file the picker hands back. */
	private static File picture(int width, int height) throws IOException
	{
		// Written to the cache under a fixed name, so each call replaces the last picture. PNG is
		// lossless and ignores the quality of 100.
		File file = new File(Host.app().getCacheDir(), "me.png");
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
