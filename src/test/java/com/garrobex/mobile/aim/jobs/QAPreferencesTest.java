/*
 * Opens Settings and checks on a prepared RoboMenu that the QA item is absent. It then opens the
 * QA screen by menu id, turns on its only switch, goes back, and opens the screen again to find
 * the switch still on.
 */
package com.garrobex.mobile.aim.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.garrobex.mobile.aim.Host;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.ui.QAPreferencesActivity;
import com.garrobex.mobile.aim.ui.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.fakes.RoboMenu;

/**
 * The QA preferences screen of Settings opens and keeps its switch. Its menu item is in the menu
 * of QA builds only (R.bool.bool_qa_settings, false here), so the test picks the item as a QA build's
 * Settings menu offers it; the Settings screen's own handler opens the screen.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class QAPreferencesTest
{
	@Test
	public void qaScreenKeepsItsSwitch()
	{
		Host.server().addAccount("alice", "pw", "Alice");
		Host host = Host.boot();
		host.signIn("alice", "pw");
		SettingsActivity settings = ChatScreens.openSettings(host);
		Menu menu = new RoboMenu(settings);
		settings.onPrepareOptionsMenu(menu);
		assertNull("no QA item outside QA builds", menu.findItem(R.id.menu_qa_settings));

		CheckBox qaAds = openQa(host);
		assertEquals("Use QA ad manifest server", qaAds.getText().toString());
		// The switch starts off, so a checked box after reopening comes from this click.
		assertFalse(qaAds.isChecked());
		qaAds.performClick();
		host.back();
		host.top(SettingsActivity.class);
		// The second openQa builds a new QA screen, so this check reads the kept value rather than
		// the earlier checkbox.
		assertTrue("the switch is kept", openQa(host).isChecked());
	}

	private static CheckBox openQa(Host host)
	{
		shadowOf(host.top(SettingsActivity.class)).clickMenuItem(R.id.menu_qa_settings);
		host.settle();
		LinearLayout layout = host.top(QAPreferencesActivity.class).findViewById(R.id.qaPreferencesLayout);
		// The switch is taken as the layout's first child; the cast fails if another view comes
		// first.
		return (CheckBox) layout.getChildAt(0);
	}
}
