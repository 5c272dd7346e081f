/*
 * Static helpers with no state of their own. signOut ends the current session and returns to the
 * launch screen.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;

import java.io.UnsupportedEncodingException;

/**
 * Menu actions shared by several screens.
 */
public class MenuHandler
{
	public static void signOut(Activity activity)
	{
		// The one-argument form is for a user's own sign-out, so the account list shows no
		// ended-session notice.
		signOut(activity, false);
	}

	/**
	 * Signs off the session, which also tears down the managers, the notifications and the stored
	 * current identity, then goes back to the launch screen and finishes the activity. The launch
	 * screen routes to the account list or the sign-in screen. sessionEnded is set when the host
	 * ended the session; the account list then says so.
	 */
	public static void signOut(Activity activity, boolean sessionEnded)
	{
		Session session = Globals.getSession();
		try
		{
			session.signOff();
		}
		catch (UnsupportedEncodingException e)
		{
			// A failed sign-off is only logged; the return to the launch screen still happens.
			Log.e("aim", "MenuHandler#signOut() sign off failed", e);
		}

		Intent intent = new Intent(activity, AimActivity.class);
		// If the launch screen is already in the task, the activities above it are cleared instead
		// of a new one being stacked on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (sessionEnded)
		{
			intent.putExtra(AimActivity.SESSION_ENDED_KEY, true);
		}
		activity.startActivity(intent);
		activity.finish();
	}
}
