/*
 * Gives the shared help-screen base this app's two entries and their views, plus its
 * terms-of-service link and feedback address, both read from string resources.
 */
package com.garrobex.mobile.aim.ui;

import android.os.Bundle;
import android.view.View;

import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.ui.HelpActivityBase;

/**
 * Help screen: a list whose rows open the "send feedback" and "about" dialogs of the base.
 */
public class HelpActivity extends HelpActivityBase
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The base builds its list from the titles in its onCreate, so they are set first. The
		// views behind them are the base's feedback and about views, which exist only after it.
		mHelpTitleIds = new int[] { R.string.help_title_feedback, R.string.help_title_about };
		super.onCreate(savedInstanceState);
		mHelpViews = new View[] { mFeedbackView, mAboutView };
	}

	@Override
	protected String getTOSUrl()
	{
		return getString(R.string.help_tos_url);
	}

	@Override
	protected String getFeedbackEmail()
	{
		// getString resolves through the current configuration, so a translated resource is picked
		// up on each call.
		return getString(R.string.help_feedback_email);
	}
}
