/*
 * Walks messages through each alert case in order: a normal alerting notification; a message to
 * the conversation on screen, with no notification; a message after muting that conversation,
 * which notifies without alerting; and a message from a second buddy in quiet hours set around the
 * current time. Each step depends on the screen the previous one left on top.
 */
package com.garrobex.mobile.aim.jobs;

import static com.garrobex.mobile.aim.jobs.StatusBar.alerts;
import static com.garrobex.mobile.aim.jobs.StatusBar.message;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Peer;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.UpNavigation;
import com.garrobex.mobile.aim.ui.ConversationActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.Calendar;

/**
 * When a new message alerts: with sound and vibration normally, not at all while its conversation
 * is on screen, silently for a muted conversation and during quiet hours.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(shadows = UpNavigation.class)
public class NewMessageSilenceTest
{
	@Test
	public void onScreenMutedAndQuietHoursKeepMessagesSilent() throws PendingIntent.CanceledException
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host.server().addAccount("bob", "pw", "Bob");
		Host.server().addAccount("carol", "pw", "Carol");
		Host.server().addBuddy("alice", "bob", "Friends");
		Host.server().addBuddy("alice", "carol", "Friends");
		Peer bob = Peer.signIn("bob", "pw");
		Peer carol = Peer.signIn("carol", "pw");
		Host host = Host.boot();
		host.signIn("alice", "pw");

		bob.sendIm("alice", "first");
		host.await("the first message", () -> message() != null);
		assertTrue("a message alerts", alerts(message()));

		message().contentIntent.send();
		host.settle();
		ConversationActivity conversation = host.top(ConversationActivity.class);
		bob.sendIm("alice", "while you look");
		host.await("the message on screen", () -> host.describe().contains("while you look"));
		assertNull("no notification for the conversation on screen", message());

		// Muting is done from the conversation's own menu, then back leaves it, so the next
		// message arrives off screen and notifies.
		shadowOf(conversation).clickMenuItem(R.id.mute_sounds);
		host.back();
		host.top(TabHostActivity.class);
		bob.sendIm("alice", "muted");
		host.await("the muted message", () -> message() != null && "muted".equals(StatusBar.text(message())));
		assertFalse("a muted conversation does not alert", alerts(message()));

		ChatScreens.openSettings(host);
		host.click(R.id.id_notification_mute);
		Calendar now = Calendar.getInstance();
		// Quiet hours run from two hours before the current hour to two hours after, wrapping
		// through 24: at 23:40 the window is 21:00 to 1:00, at 1:10 it is 23:00 to 3:00, so now
		// always falls inside.
		ChatScreens.setTime(host, R.id.id_quit_hr_time_from, (now.get(Calendar.HOUR_OF_DAY) + 22) % 24, 0);
		ChatScreens.setTime(host, R.id.id_quit_hr_time_to, (now.get(Calendar.HOUR_OF_DAY) + 2) % 24, 0);
		host.back();
		// Carol sends instead of Bob, whose conversation is muted, so the silence here comes from
		// quiet hours alone.
		carol.sendIm("alice", "quiet please");
		host.await("the message in quiet hours", () -> message() != null && "quiet please".equals(StatusBar.text(message())));
		assertFalse("no alert during quiet hours", alerts(message()));
	}
}
