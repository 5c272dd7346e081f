/*
 * Splash screen shown while sign-on and session start run in the background. onCreate binds the
 * session, its managers, the cancel button, the progress bar and the current identity's label. The
 * auth, error and session listeners are active only while the screen is resumed. A successful auth
 * event starts a signed session with the token and session key from the authentication manager.
 * Failures open dialogs whose OK button finishes the screen, and any auth status not matched here,
 * like session "stateChanged" events, goes to the subclass through onSessionStateChanged.
 */
package com.garrobex.mobile.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.AuthEvent;
import com.garrobex.mobile.events.BaseEvent;
import com.garrobex.mobile.events.ErrorEvent;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.AuthenticationManager;
import com.garrobex.mobile.models.EventListener;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.IdentityManager;
import com.garrobex.mobile.models.IdentityPreference;
import com.garrobex.mobile.models.ImagePool;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.models.Session2Base;

public abstract class SplashActivity extends MetricsActivity
{
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog, so each value must stay
	 * distinct (here 1, 2, 3, 4 and 6).
	 */
	protected static final int DIALOG_AUTHENTICATION_FAILED = 4;
	private static final int DIALOG_SECURID = 1;
	private static final int DIALOG_ERR_PASSWORD = 2;
	protected static final int DIALOG_RATE_LIMITED = 3;
	private static final int ALMOST_THERE_ALERT = 6;
	protected Session mSession;
	protected IdentityManager mIdentityManager;
	protected AuthenticationManager mAuthenticationManager;
	protected EventManager mEventManager;
	protected TextView mScreenName;
	protected Button mCancelButton;
	protected ProgressBar mProgressBar;
	protected NavigationControllerBase mNavigationController;
	protected EventListener<NetworkEvent> mNetworkEventListener;

	private EventListener<AuthEvent> mAuthEventListener = new EventListener<AuthEvent>()
	{
		public boolean onEvent(AuthEvent authEvent)
		{
			onAuthEvent(authEvent);
			return false;
		}
	};

	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
	{
		public boolean onEvent(SessionEvent sessionEvent)
		{
			onSessionEvent(sessionEvent);
			return false;
		}
	};

	private EventListener<ErrorEvent> mErrorEventListener = new EventListener<ErrorEvent>()
	{
		public boolean onEvent(ErrorEvent errorEvent)
		{
			// Bit 4 of Globals.sTrace turns on these debug logs.
			if ((Globals.sTrace & 4) != 0)
			{
				Log.d("libLifestream", "onErrorEvent: Status code: " + errorEvent.getStatusCode());
				Log.d("libLifestream", "onErrorEvent: StatusDetailCode: " + errorEvent.getStatusDetailCode());
				Log.d("libLifestream", "onErrorEvent: Type: " + errorEvent.getType());
				Log.d("libLifestream", "onErrorEvent: Error: " + errorEvent.getError().toString());
			}

			// Every error event, whatever its code, shows the authentication-failed dialog.
			showError();

			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.splash);

		mSession = Globals.getSession();
		mIdentityManager = mSession.getIdentityManager();
		mAuthenticationManager = mSession.getAuthenticationManager();
		mEventManager = mSession.getEventManager();
		mNavigationController = ((Session2Base) Globals.getSession2()).getNavigationController(this);

		mNetworkEventListener = new EventListener<NetworkEvent>()
		{
			public boolean onEvent(NetworkEvent networkEvent)
			{
				mSession.updateNetworkStatusIndicator(SplashActivity.this);

				return false;
			}
		};

		mCancelButton = (Button) findViewById(R.id.splash_cancel);
		// Cancel stops any pending sign-on and session-start task, then always finishes the
		// splash.
		mCancelButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// cancel authentication request
				if (mAuthenticationManager != null)
				{
					mAuthenticationManager.cancelCurrentSignOnTask();
				}

				// cancel session start request
				if (mSession != null)
				{
					mSession.cancelCurrentStartSessionTask();
				}

				finish();
			}
		});

		mProgressBar = (ProgressBar) findViewById(R.id.splash_progress);
		mScreenName = (TextView) findViewById(R.id.splash_screenname);

		mProgressBar.setVisibility(View.VISIBLE);

		// Null-safe chain: a missing manager, identity or label all give empty screen-name text.
		IdentityPreference idenPref = (mIdentityManager != null ? mIdentityManager.getCurrentIdentity() : null);
		String nick = (idenPref != null ? idenPref.getLabel() : null);

		mScreenName.setText(nick != null ? nick : "");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Listeners are removed here and added again in onResume, so events that arrive while
		// paused are not handled by this screen.
		mEventManager.removeEventListener(mAuthEventListener);
		mEventManager.removeEventListener(mErrorEventListener);
		mEventManager.removeEventListener(mSessionEventListener);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mEventManager.addEventListener(mAuthEventListener);
		mEventManager.addEventListener(mErrorEventListener);
		mEventManager.addEventListener(mSessionEventListener);
	}

	protected void showError()
	{
		showDialog(DIALOG_AUTHENTICATION_FAILED);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// The base result is ignored, and one builder serves every case; an id that builds no
		// dialog returns null.
		super.onCreateDialog(id);
		Dialog dialog = null;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id)
		{
			case DIALOG_SECURID:
				break;
			case DIALOG_ERR_PASSWORD:
				// Each built dialog's OK button finishes the splash, which ends the sign-in
				// attempt it shows.
				dialog = builder.setTitle(R.string.app_name).setMessage(R.string.err_incorrect_login).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).create();
				break;
			case DIALOG_RATE_LIMITED:
				dialog = builder.setTitle(R.string.app_name).setMessage(R.string.err_rate_limit).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).create();
				break;
			case DIALOG_AUTHENTICATION_FAILED:
				dialog = builder.setTitle(R.string.app_name).setMessage(R.string.err_auth_failed).setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int whichButton)
							{
								finish();
							}
						}).create();
				break;
			case ALMOST_THERE_ALERT:
				break;
		}
		return dialog;
	}

	protected void onSessionEvent(SessionEvent sessionEvent)
	{
		if ((Globals.sTrace & 4) != 0)
		{
			Log.d("libLifestream", "onSessionEvent: Status code: " + sessionEvent.getStatusCode());
			Log.d("libLifestream", "onSessionEvent: StatusDetailCode: " + sessionEvent.getStatusDetailCode());
			Log.d("libLifestream", "onSessionEvent: Type: " + sessionEvent.getType());
		}

		String eventType = sessionEvent.getType();

		// State changes go to the subclass; the same hook also receives unmatched auth events.
		if (eventType != null && eventType.equals("stateChanged"))
		{
			onSessionStateChanged(sessionEvent);
		}

		if (eventType != null && eventType.equals("sessionStarting"))
		{
			// When the session starts, the identity's icon URL is refreshed, the icon is stored
			// locally and the identity is saved.
			IdentityPreference idenPref = mIdentityManager.getCurrentIdentity();
			if (idenPref != null)
			{
				// get the buddy icon
				User self = sessionEvent.getUser();
				// Facebook identities keep their existing icon URL; the others take the signed-in
				// user's buddy icon URL.
				if (self != null && !idenPref.isFacebook())
				{
					idenPref.setIconURL(self.getBuddyIconURL());
				}

				// download and save the icon
				ImagePool pool = mSession.getImagePool();
				pool.saveImageLocally(this, idenPref.getIconURL());

				try
				{
					mIdentityManager.save();
				}

				catch (Exception e)
				{
					// A failed save is only logged, so it does not interrupt the session that is
					// starting.
					Log.e("libLifestream", "saving prefs failed", e);
				}
			}
		}
	}

	private void onAuthEvent(AuthEvent authEvent)
	{
		if ((Globals.sTrace & 4) != 0)
		{
			Log.d("libLifestream", "onAuthEvent: Status code: " + authEvent.getStatusCode());
			Log.d("libLifestream", "onAuthEvent: StatusDetailCode: " + authEvent.getStatusDetailCode());
			Log.d("libLifestream", "onAuthEvent: Type: " + authEvent.getType());
		}

		// These detail codes are checked before the status code, so they take priority over a 200
		// or 460 status. The challenge type then picks between the SecurID dialog and the
		// password-error dialog.
		if ((authEvent.getStatusDetailCode() == 3011)
				|| (authEvent.getStatusDetailCode() == 3012)
				|| (authEvent.getStatusDetailCode() == 3013)
				|| (authEvent.getStatusDetailCode() == 3015)
				|| (authEvent.getStatusDetailCode() == 3019))
		{
			// Calling equals on the literal tolerates a null challenge type, but getChallenge
			// itself must return an object.
			if ("securidChallenge".equals(mAuthenticationManager.getChallenge().getType()))
			{
				// do securid
				showDialog(DIALOG_SECURID);
			}
			else
			{
				showDialog(DIALOG_ERR_PASSWORD);
			}
		}

		else if (authEvent.getStatusCode() == 200)
		{
			// Hiding cancel once sign-on succeeds stops the user from aborting while the session
			// starts.
			mCancelButton.setVisibility(View.INVISIBLE);

			try
			{
				IdentityPreference idenPref = mIdentityManager.getCurrentIdentity();

				// The device id is stored on the identity before the session starts; any exception
				// in this block, including a null identity, shows the authentication-failed
				// dialog.
				idenPref.setDevId(Session.getDevID());

				mSession.startSignedSession(mAuthenticationManager.getAuthToken(), mAuthenticationManager.getSessionKey(),
						idenPref.isInvisible());

			}
			catch (Exception e)
			{
				showError();
			}
		}
		else if (authEvent.getStatusCode() == 460)
		{
			showDialog(DIALOG_ERR_PASSWORD);
		}
		else if ((authEvent.getStatusCode() == 401)
				&& (authEvent.getStatusDetailCode() == 3020))
		{
			showDialog(ALMOST_THERE_ALERT);
		}
		else
		{
			onSessionStateChanged(authEvent);
		}
	}

	/**
	 * Takes a BaseEvent because it receives both session "stateChanged" events and auth events
	 * that no branch above handles.
	 */
	protected abstract void onSessionStateChanged(BaseEvent eventArg);
}
