/*
 * Drives the launch count and the sandbox clock to check when the rating prompt shows, what each
 * answer leads to, and that the feedback answer stops later prompts. Each relaunch leaves with
 * Back and starts the launcher activity again. Prompt reads the message of the dialog on show, and
 * answer taps a button by its label and lets the host settle, so the next dialog is up before
 * prompt reads it.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.TabHostActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

/**
 * The rate-the-app prompt shows on the main screen at every third launch once three days have
 * passed since the first; "Later" starts the wait again, and an answer that sends the user to give
 * feedback is remembered: no prompt after it.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
// AppRater reads the device clock through System.currentTimeMillis(): instrumented, it reads the
// clock of the sandbox, which the test moves on by days.
@Config(instrumentedPackages = "com.garrobex.mobile.aim.ui.AppRater")
public class AppRaterTest
{
	@Test
	public void promptFollowsLaunchesAndDaysAndRemembersTheAnswer()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		// By the assertion below, the launches reach three before any day has passed, so only the
		// clock holds the prompt back.
		assertNull(prompt());
		relaunch(host);
		assertNull("three launches, but not three days yet", prompt());

		// With three launches counted, the next two relaunches make four and five, with no prompt;
		// the third makes six and shows it.
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		relaunch(host);
		relaunch(host);
		assertNull("three days, but not the third launch", prompt());
		relaunch(host);
		assertEquals("Do you enjoy using this app?", prompt());
		answer(host, "Yes");
		assertEquals("Would you like to rate the app?", prompt());
		// After Later, two relaunches give no prompt, and only three days and three more
		// relaunches bring it back.
		answer(host, "Later");

		relaunch(host);
		relaunch(host);
		assertNull("later: the wait starts again", prompt());
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		relaunch(host);
		relaunch(host);
		relaunch(host);
		assertEquals("Do you enjoy using this app?", prompt());
		answer(host, "No");
		assertEquals("Would you like to send us feedback?", prompt());
		answer(host, "Yes");
		// The intents sent outside the app, of which the last one is the feedback page.
		List<Intent> out = host.outside();
		assertEquals("http://feedback.example/rs/rs.php?sid=app_mobile_android_hf", out.get(out.size() - 1).getDataString());

		// Three days and three launches would bring the prompt back after Later; after the
		// feedback answer, not one of them shows it.
		ShadowSystemClock.advanceBy(Duration.ofDays(3));
		for (int i = 0; i < 3; i++)
		{
			relaunch(host);
			assertNull("answered: no more prompts", prompt());
		}
	}

	/** Taps the button with the label in the dialog on show. */
	private static void answer(Host host, String label)
	{
		ViewGroup buttons = ShadowDialog.getLatestDialog().findViewById(R.id.button_group);
		for (int i = 0; i < buttons.getChildCount(); i++)
		{
			// The cast assumes button_group holds only Buttons.
			Button b = (Button) buttons.getChildAt(i);
			// contentEquals compares the label with the button's CharSequence text.
			if (label.contentEquals(b.getText()))
			{
				b.performClick();
				host.settle();
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	/** The user leaves the app with Back and starts it again from the launcher. */
	private static void relaunch(Host host)
	{
		host.back();
		host.launch();
		// top asserts that the main screen is on top again.
		host.top(TabHostActivity.class);
	}

	/** The message of the dialog on show, or null. */
	private static String prompt()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		// The latest dialog may already be dismissed, hence the isShowing check; with no dialog
		// ever shown, this returns null.
		return d != null && d.isShowing() ? ((TextView) d.findViewById(R.id.dialog_message)).getText().toString() : null;
	}
}
