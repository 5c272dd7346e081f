/*
 * Reads and drives the Robolectric shadows of the app's system services, so the job tests can see
 * notifications, launcher badge counts and connectivity without a device. message and ongoing
 * split the notifications the shadow NotificationManager has posted by the FLAG_ONGOING_EVENT bit,
 * and title, text and alerts read one of them. installBadgeLauncher has to run before the app
 * posts a count; badge then scans the broadcasts the shadow application recorded. network swaps
 * the active network, broadcasts the change and settles the host before returning.
 */
package com.garrobex.mobile.aim.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.garrobex.mobile.aim.Host;

import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * What the device around the app shows and does, for the notification and connectivity jobs: the
 * status bar, a launcher that shows badge counts, and the network coming and going.
 */
final class StatusBar
{
	/**
	 * The receiver is registered for this action and badge filters the recorded broadcasts by it,
	 * so both must agree or badge stays at -1.
	 */
	private static final String BADGE_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

	private StatusBar()
	{
	}

	private static NotificationManager manager()
	{
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	/** The message notification on show, or null. */
	static Notification message()
	{
		// Returns the first notification without the ongoing bit in the shadow's order, so when
		// several messages are on show only one of them is seen.
		for (Notification n : shadowOf(manager()).getAllNotifications())
		{
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) == 0)
			{
				return n;
			}
		}
		return null;
	}

	/** The ongoing (session) notification on show, or null. */
	static Notification ongoing()
	{
		for (Notification n : shadowOf(manager()).getAllNotifications())
		{
			if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0)
			{
				return n;
			}
		}
		return null;
	}

	static String title(Notification n)
	{
		// String.valueOf turns a missing title into the text "null" rather than null, so an
		// assertion on it fails with a readable value.
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
	}

	static String text(Notification n)
	{
		return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	/** Whether the notification sounds or vibrates: from Android 8 its channel decides. */
	static boolean alerts(Notification n)
	{
		NotificationChannel channel = manager().getNotificationChannel(n.getChannelId());
		return channel.getSound() != null || channel.shouldVibrate();
	}

	/**
	 * Installs a launcher that shows badge counts (one ShortcutBadger serves with a broadcast);
	 * before it ShortcutBadger finds no launcher that supports badges and applies nothing.
	 */
	static void installBadgeLauncher()
	{
		ComponentName receiver = new ComponentName("fr.neamar.kiss", "fr.neamar.kiss.BadgeCountReceiver");
		// Registers the receiver and then its filter in the shadow package manager, so a broadcast
		// for BADGE_ACTION resolves to a receiver.
		shadowOf(Host.app().getPackageManager()).addReceiverIfNotPresent(receiver);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForReceiver(receiver, new IntentFilter(BADGE_ACTION));
	}

	/** The count the launcher received last, -1 before any. */
	static int badge()
	{
		int count = -1;
		// Walks every recorded broadcast in order and keeps overwriting count, so the latest badge
		// broadcast wins; one without the badge_count extra yields -1.
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents())
		{
			if (BADGE_ACTION.equals(i.getAction()))
			{
				count = i.getIntExtra("badge_count", -1);
			}
		}
		return count;
	}

	/** The device loses or regains its (Wi-Fi) network and says so with CONNECTIVITY_ACTION. */
	static void network(Host host, boolean connected)
	{
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline, and the connected case builds a Wi-Fi CONNECTED
		// info; the state is set before the broadcast so a receiver that queries
		// ConnectivityManager sees the new one.
		shadowOf(cm).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		// Lets the app's queued work run, so its reaction to the broadcast is done when this
		// returns.
		host.settle();
	}
}
