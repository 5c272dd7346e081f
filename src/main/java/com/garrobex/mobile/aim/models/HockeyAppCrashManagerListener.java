/*
 * Listener handed to HockeyApp's crash manager. It overrides only the auto-upload question,
 * answering true on every call, and the constructor keeps nothing from the context.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;

import net.hockeyapp.android.CrashManagerListener;

/**
 * HockeyApp crash reporting on QA builds: crash reports found at start are sent without asking the
 * tester (HockeyApp adds the app version and device itself).
 */
public class HockeyAppCrashManagerListener extends CrashManagerListener
{
	public HockeyAppCrashManagerListener(Context context)
	{
	}

	@Override
	public boolean shouldAutoUploadCrashes()
	{
		return true;
	}
}
