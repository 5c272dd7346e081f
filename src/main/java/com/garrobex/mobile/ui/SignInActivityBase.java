/*
 * Base sign-in screen that ties an activity to the shared session, its managers and the navigation
 * controller. onCreate gets these from Globals and registers a session listener that stays active
 * until onDestroy. The network listener is registered only between onResume and onPause; each
 * network event refreshes the status indicator and passes the current connectivity to the update
 * hook that subclasses override. A "sessionStarting" session event closes the screen, and the
 * navigation helpers and the help menu item all delegate to the navigation controller.
 */
package com.garrobex.mobile.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.AuthenticationManager;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.IdentityManager;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;
import com.garrobex.mobile.utils.Utils;

public abstract class SignInActivityBase extends MetricsActivity
{
	protected Session mSession;
	protected IdentityManager mIdentityManager;
	protected AuthenticationManager mAuthenticationManager;
	protected EventManager mEventManager;
	protected NavigationControllerBase mNavigationController;
	/**
	 * Created in onCreate but registered only while resumed, so only a visible screen reacts to
	 * network changes.
	 */
	protected EventListener<NetworkEvent> mNetworkEventListener;

	static protected final int DIALOG_AUTHENTICATION_FAILED = 0;

	/**
	 * Forwards every session event to the overridable onSessionEvent; registered in onCreate and
	 * removed in onDestroy.
	 */
	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
	{
		public boolean onEvent(SessionEvent sessionEvent)
		{
			onSessionEvent(sessionEvent);
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The session must come first, because the identity, authentication and event managers are
		// all read from it.
		mSession = Globals.getSession();
		mIdentityManager = mSession.getIdentityManager();
		mAuthenticationManager = mSession.getAuthenticationManager();
		mEventManager = mSession.getEventManager();
		mNavigationController = ((Session2Base) Globals.getSession2()).getNavigationController(this);
		// Paired with the removal in onDestroy, so session events reach this activity for its
		// whole lifetime, even while paused.
		mEventManager.addEventListener(mSessionEventListener);

		mNetworkEventListener = new EventListener<NetworkEvent>()
		{
			public boolean onEvent(NetworkEvent networkEvent)
			{
				updateUIViaNetworkStatus();

				return false;
			}
		};
	}

	// overridden if the subclass needs to respond to Session events
	protected void onSessionEvent(SessionEvent sessionEvent)
	{
		String eventType = sessionEvent.getType();
		// The null check guards events without a type; once a session starts, this sign-in screen
		// finishes itself.
		if (eventType != null && eventType.equals("sessionStarting"))
		{
			finish();
			return;
		}
	}

	@Override
	protected void onDestroy()
	{
		mEventManager.removeEventListener(mSessionEventListener);
		super.onDestroy();
	}

	protected void updateUIViaNetworkStatus()
	{
		mSession.updateNetworkStatusIndicator(this);
		// The indicator is refreshed first, and then subclasses get the connectivity flag through
		// update.
		update(mSession.isConnected());
	}

	protected void update(boolean isConnected)
	{
		// overridden by derived classes
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mEventManager.addEventListener(mNetworkEventListener);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		mEventManager.removeEventListener(mNetworkEventListener);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// onPrepareOptionsMenu runs each time the menu is shown, so clearing first stops the
		// inflated items from being added again.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		return true;
	}

	protected void showError()
	{
		showDialog(DIALOG_AUTHENTICATION_FAILED);
	}

	protected long getDateInSeconds()
	{
		// Integer division truncates to whole seconds, for example 1234567 ms gives 1234.
		return Utils.getDateInMilliseconds() / 1000;
	}

	protected void startFacebookSignInActivity()
	{
		mNavigationController.startFacebookSignInActivity();
	}

	protected void startSplashActivity()
	{
		mNavigationController.startSplashActivity();
	}

	protected void startAimSignInActivity()
	{
		mNavigationController.startAimSignInActivity();
	}

	protected void startCreateAccountActivity()
	{
		mNavigationController.startCreateAccountActivity();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The base result is ignored; only the help item is handled here and every other item
		// returns false.
		super.onOptionsItemSelected(item);

		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.menu_help:
				mNavigationController.startHelpActivity();
				return true;
			default:
				return false;
		}
	}
}
