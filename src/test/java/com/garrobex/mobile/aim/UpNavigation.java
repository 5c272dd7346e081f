/*
 * Replaces Activity.navigateUpTo: it copies the up intent, marks it CLEAR_TOP, finishes the
 * current activity and starts the copy, and it leaves the clearing of the stack to Host.
 */
package com.garrobex.mobile.aim;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part of Up navigation (Activity.navigateUpTo), which Robolectric leaves to a system
 * service that does nothing. As Android does, the activity finishes with all above the parent on the
 * stack; a singleTop parent (or an up intent with CLEAR_TOP) gets the intent through onNewIntent,
 * another is started anew; a parent that is not on the stack is started. Host does the stack work:
 * the up intent reaches it as a start with CLEAR_TOP. For test classes with
 * {@code @Config(shadows = UpNavigation.class)}.
 */
@Implements(Activity.class)
public class UpNavigation extends ShadowActivity
{
	@RealObject
	private Activity mActivity;

	@Implementation
	protected boolean navigateUpTo(Intent upIntent)
	{
		// Works on a copy, so the flags added below never change the caller's intent.
		Intent intent = new Intent(upIntent);
		// When the caller already asked for CLEAR_TOP, SINGLE_TOP is added so the parent gets the
		// intent through onNewIntent and is not created anew. Without it, only a singleTop launch
		// mode keeps the parent.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}
		// CLEAR_TOP is always set, so Host removes every activity above the parent.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.finish();
		mActivity.startActivity(intent);
		// Always reports that the navigation happened.
		return true;
	}
}
