/*
 * Base tab activity that routes startup and keeps state across the lifecycle. onCreate takes a
 * navigation controller from the session, internalOnCreate sends the user to the EULA screen until
 * it is accepted and otherwise to sign-in or account selection, onPause stores the current tab,
 * and onDestroy detaches the event listeners. mSession, mTabHost, mIdentityManager, mEventManager
 * and the listener fields are never assigned here, so a subclass must set them before onPause,
 * onDestroy or internalOnCreate run. Creating, drawing and displaying tabs is left to subclasses.
 */
package com.garrobex.mobile.ui;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.widget.TabHost;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.core.metrics.Metrics;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.events.UnreadEvent;
import com.garrobex.mobile.utils.Utils;
import com.garrobex.mobile.aim.ui.AccountActivity;
import com.garrobex.mobile.aim.ui.EULAActivity;
import com.garrobex.mobile.aim.ui.NavigationController;

import java.util.List;

public abstract class MainActivityBase extends TabActivity {
	protected Activity mContext;
	/**
	 * Request codes for startActivityForResult: SIGN_IN_ACTIVITY 0, EULA_ACTIVITY 1,
	 * STANDALONE_LIFESTREAM_ACTIVITY 2 and the image and invite codes 3 to 5 are all distinct.
	 * RESULT_CLOSE is a result code, so sharing the value 2 with a request code does not clash.
	 */
	public static final int SIGN_IN_ACTIVITY = 0;
	public static final int EULA_ACTIVITY = 1;
	public static final int STANDALONE_LIFESTREAM_ACTIVITY = 2;
	public static final int RESULT_CLOSE = 2;

	/**
	 * Dialog ids, each a distinct value: 1 to 4, and 100.
	 */
	public static final int LOADING_ACTIVITY_DIALOG = 3;
	public static final int SETICON_DIALOG = 1;
	public static final int UPLOADPHOTO_DIALOG = 2;

	public static final int ACTIVITY_NOT_FOUND_DIALOG = 4;
	public static final int FILTER_DIALOG = 100;

	protected static Bitmap mBubble;
	protected static Bitmap mLargeBubble;
	public static final String BS_CURRENT_TAB = "aol.client.CURRENT_TAB";
	public static final String INSTALLED_VERSION_NAME = "installedVersionName";
	public static final int IMAGE_GALLERY_ACTIVITY = 3;
	public static final int IMAGE_CAMERA_ACTIVITY = 4;
	public static final int INVITE_FROM_GTALK = 5;

	protected static final String LS_TAB = "ls_tab";
	protected static final String DISCOVER_TAB = "discover_tab";
	protected static final String ME_TAB = "me_tab";

	protected static final String BL_TAB = "bl_tab";

	protected static final String IM_TAB = "im_tab";

	protected EventManager mEventManager;
	protected EventListener<NetworkEvent> mNetworkEventListener;
	protected EventListener<SessionEvent> mSessionEventListener;
	protected EventListener<UnreadEvent> mUnreadEventListener;
	protected Paint sPaintWhiteText;
	protected List<IdentityPreference> mAllIdentities;

	protected NavigationController mNavigationController;

	protected Session mSession;
	protected TabHost mTabHost;
	protected IdentityManager mIdentityManager;

	protected int[] mTabNotificationCounts;

	/**
	 * Saved under SIGNING_IN_STATE so a sign-in in progress survives the activity being recreated.
	 */
	protected boolean mSigningIn;
	protected static final String SIGNING_IN_STATE = "aol.client.signingIn";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate().
		mNavigationController = Globals.getSession().getNavigationController(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key is present in the saved state only while a sign-in is in progress.
		if (mSigningIn)
			outState.putBoolean(SIGNING_IN_STATE, true);
		else
			outState.remove(SIGNING_IN_STATE);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Metrics.start(this.getApplicationContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		Metrics.stop();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Skipped while offline, so the last tab stored while online stays in place.
		if (!mSession.isOffline())
			Globals.putTempStateInt(BS_CURRENT_TAB, mTabHost.getCurrentTab());
	}

	@Override
	protected void onDestroy() {
		// Listeners are removed only when the background service exists.
		if (Globals.sBackgroundService != null) {
			mEventManager.removeEventListener(mNetworkEventListener);
			mEventManager.removeEventListener(mUnreadEventListener);
			mEventManager.removeEventListener(mSessionEventListener);
		}

		super.onDestroy();
	}

	protected void internalOnCreate() {
		// The installed client version is stored before the EULA screen opens.
		if (!isEULAAccepted()) {
			// save the version of the installed client
			Globals.putPermState(INSTALLED_VERSION_NAME, Utils.getClientVersion(this));
			launchEULAScreen();
		} else {
			// Show the account or sign-in screen
			launchSigninScreen();
		}
	}

	/**
	 * 
	 * @return - true if the EULA has been accepted
	 */
	private boolean isEULAAccepted() {
		// Defaults to false, so a first launch, or one with no stored flag, counts as not
		// accepted.
		boolean accepted = Globals.getPermStateBoolean("eula_accepted", false);
		return accepted;
	}

	/**
	 * Opens the EULA screen
	 */
	private void launchEULAScreen() {
		// The user must read and accept the EULA
		Intent intent = new Intent(this, EULAActivity.class);
		startActivityForResult(intent, EULA_ACTIVITY);
	}

	/**
	 * Opens the Sign-In screen
	 */
	private void startAimSignInActivity() {
		mNavigationController.startAimSignInActivity();
	}

	/**
	 * Opens the Account activity
	 */
	private void startAccountActivity() {
		Intent intent = new Intent(this, AccountActivity.class);
		// CLEAR_TOP drops any activities above an existing account screen, and the result comes
		// back under SIGN_IN_ACTIVITY.
		intent.setFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP));
		startActivityForResult(intent, SIGN_IN_ACTIVITY);
	}

	/**
	 * A null or empty identity list leads to the sign-in screen; with, for example, 2 saved
	 * identities the account chooser opens instead.
	 */
	private void launchSigninScreen() {
		// Check if there are saved identities
		mAllIdentities = mIdentityManager.getAllIdentityPreferences();
		// If there are identities, launch the Account screen to allow choosing
		// between existing identities or creating a new one
		if (mAllIdentities != null) {
			int countSavedIdentities = mAllIdentities.size();

			if (countSavedIdentities == 0) {
				startAimSignInActivity();
			} else {
				startAccountActivity();
			}
		} else {
			startAimSignInActivity();
		}
	}

	public int getSelectedTab() {
		int currentTab = mTabHost.getCurrentTab();
		return currentTab;
	}

	protected abstract void createTabs(Bundle savedInstanceState);

	protected abstract void drawTabWithNotification(int tab, boolean enabled, int count);

	protected abstract void displayTab(int tabIndex);

	public int getTabWidgetId() {
		return mTabHost.getTabWidget().getId();
	}

}
