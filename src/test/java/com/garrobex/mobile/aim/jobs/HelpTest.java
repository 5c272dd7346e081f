/*
 * Drives the Help screen end to end against a test server: sign in, open Help from the main menu,
 * check its two topics, follow About to the terms link and Send feedback to a mail intent, then
 * reach Help a second time through the Settings menu. Intents the app sends outside are read back
 * through last, so each check on an intent must come right after the click that sends it.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.Lists;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.HelpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Help opens from the main menu and from the Settings menu; its topics show the version with
 * the terms of service, and write feedback by mail.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class HelpTest
{
	@Test
	public void helpFromTheMenusWithAboutAndFeedback()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		shadowOf(host.top()).clickMenuItem(R.id.menu_help);
		host.settle();
		HelpActivity help = host.top(HelpActivity.class);
		ListView topics = help.findViewById(R.id.help_list);
		// The topic positions follow this order, so the clicks below use item 1 for About and item
		// 0 for Send feedback.
		assertEquals(List.of("Send feedback", "About"), Lists.rows(topics));

		shadowOf(topics).performItemClick(1);
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.help_version)).getText().toString());
		about.findViewById(R.id.help_tos).performClick();
		host.settle();
		Intent browser = last(host);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The link is compared with the app's own string resource, so the check holds for whatever
		// URL that resource gives.
		assertEquals(help.getString(R.string.help_tos_url), browser.getDataString());
		about.dismiss();

		shadowOf(topics).performItemClick(0);
		ShadowDialog.getLatestDialog().findViewById(R.id.help_feedback_provide).performClick();
		host.settle();
		Intent mail = last(host);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		// EXTRA_EMAIL is an array, and arrays compare by identity, so both sides are wrapped in
		// lists to compare the addresses themselves.
		assertEquals(List.of(help.getString(R.string.help_feedback_email)), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		host.back();
		shadowOf(ChatScreens.openSettings(host)).clickMenuItem(R.id.settings_menu_help);
		host.settle();
		host.top(HelpActivity.class);
	}

	/**
	 * Returns the newest intent the host sent outside the app; with none sent, get(-1) throws.
	 */
	private static Intent last(Host host)
	{
		List<Intent> sent = host.outside();
		return sent.get(sent.size() - 1);
	}
}
