/*
 * Drives sign-on for one session. authenticate starts a SignOn task, and the server's reply comes
 * back as an AuthEvent to the listener registered in the constructor. That listener sorts the
 * reply into a challenge, a success or a failure. A challenge or failure only sets the session
 * state, while a success stores the token and session key and passes them to startSignedSession.
 * SessionEvents of subtype sessionStarting copy user details into the current identity and save
 * it, and cleanup must be called to unregister both listeners.
 */
package com.garrobex.mobile.aim.models;

import android.app.Activity;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.AuthChallenge;
import com.garrobex.mobile.aim.data.AuthToken;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.AuthEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.transactions.SignOn;
import com.garrobex.mobile.aim.ui.MenuHandler;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.UnsupportedEncodingException;

public class AuthenticationManager
{

	/**
	 * Starts as an empty token so getAuthToken has a value before the first sign-on; onAuthSignOn
	 * replaces it with the reply's token.
	 */
	private AuthToken mAuthToken = new AuthToken();
	private String mScreenName;
	private String mPassword;
	private String mSecurID;
	private String mSessionKey;
	/**
	 * Last challenge built by onAuthChallenge; success and failure do not clear it.
	 */
	private AuthChallenge mChallenge;
	/**
	 * Set by authenticate so cancelCurrentSignOnTask can cancel the pending request.
	 */
	private SignOn mCurrentSignOnTask;

	/*
	 * Listen for SessionEvents
	 */
	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
	{

		@Override
		public boolean onEvent(
				SessionEvent event )
		{
			onSessionEvent(event);
			// still want event to continue processing
			return false;
		}

	};

	/*
	 * Listen for AuthEvents: challenges, successful sign on and errors
	 */
	private EventListener<AuthEvent> mAuthEventListener = new EventListener<AuthEvent>()
	{

		@Override
		public boolean onEvent(
				AuthEvent event )
		{
			try
			{
				
				// Detail codes are tested before the status code, so a reply with one of these six
				// detail codes is a challenge even when its status is 200. An exception from a
				// handler is printed here and goes no further, so later listeners still get the
				// event.
				if ( event.getStatusDetailCode() == 3015
						|| event.getStatusDetailCode() == 3011
						|| event.getStatusDetailCode() == 3012
						|| event.getStatusDetailCode() == 3013
						|| event.getStatusDetailCode() == 3014
						|| event.getStatusDetailCode() == 3019 )
				{
					onAuthChallenge(event);
				}
				else if ( event.getStatusCode() == 200 )
				{
					onAuthSignOn(event);
				}
				else
				{
					// Every other reply is a failure, except a 401 with detail code 3020, which
					// changes no state here.
					if ( event.getStatusCode() != 401
							|| event.getStatusDetailCode() != 3020 )
						onAuthError();
				}

			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			// still want event to continue processing
			return false;
		}
	};

	private Session mSession;
	private EventManager mEventManager;
	private IdentityManager mIdentityManager;

	public AuthenticationManager()
	{
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mIdentityManager = mSession.getIdentityManager();

		// Login
		mEventManager.addEventListener(mAuthEventListener);
		mEventManager.addEventListener(mSessionEventListener);
	}

	public void cleanup()
	{
		mEventManager.removeEventListener(mAuthEventListener);
		mEventManager.removeEventListener(mSessionEventListener);
	}

	/**
	 * Example: a screen name "John Doe" is stored and sent as "johndoe", while the password is
	 * kept unchanged. The session state becomes authenticating before the task runs.
	 */
	public void authenticate(
			String screen_name,
			String password,
			String securID ) throws UnsupportedEncodingException
	{
		if ( Globals.tracing() )
			Log
					.d("aim", "AuthenticationManager#authenticate() screenName:"
							+ screen_name + " securID:" + securID);

		mScreenName = screen_name;
		mPassword = password;
		mScreenName = mScreenName.replaceAll(" ", "");
		mScreenName = mScreenName.toLowerCase();
		mSecurID = securID;
		mSession.setSessionState("authenticating");

		SignOn som = new SignOn();
		mCurrentSignOnTask = som;
		som.setScreenName(mScreenName);
		som.setPassword(mPassword);
		som.setSecurID(mSecurID);
		som.doesNotRequireSessionOnline = true;
		som.execute();

	}

	
	/**
	 * Returns true only when both values are present and the session call returns without
	 * throwing. A null token, or a null or empty key, skips the call and logs an error, and any
	 * exception is printed and yields false.
	 */
	public boolean startSignedSession( final AuthToken authToken, final String sessionKey, final boolean isInvisible )
	{
		boolean ret = false; 

		
		if ( authToken != null && sessionKey != null && !StringUtil.isNullOrEmpty(sessionKey) ) 
		{
			if ( Globals.tracing( Integer.MIN_VALUE ) )
				Log.i( "aim", "AuthenticationManager#startSignedSession() token:" + authToken.toString() + " sessionKey:" + sessionKey.toString() );
	
			try
			{
				mSession.startSignedSession( authToken, sessionKey, isInvisible );
				ret = true;
			}
			catch ( UnsupportedEncodingException e )
			{
				e.printStackTrace();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
		else
		{
			Log.e( "aim", "AuthenticationManager#startSignedSession() Unable to call Start Session: Its either already executing or some required data is null" );
		}

		return ret;
	}


	/**
	 * Stores the reply's token and key and stamps the current identity with this device's id, so a
	 * later isAuthNeeded check sees matching ids. It then starts the session with that identity's
	 * invisible setting.
	 */
	private void onAuthSignOn(
			AuthEvent event ) throws Exception
	{


		mAuthToken = event.getToken();
		mSessionKey = event.getSessionKey();

		IdentityManager mans = Globals.getSession().getIdentityManager();
		IdentityPreference id = mans.getCurrentIdentity();
		id.setDevId(Session.getDevID());
		startSignedSession(mAuthToken, mSessionKey, id.isInvisible());
	}

	/**
	 * Only detail codes 3011 to 3015 and 3019 reach here. For 3015 the challenge URL gets devId,
	 * context and language parameters, and the image and audio variants add f=image and f=audio.
	 * Each other code maps to a type name with no URLs. Either way the state becomes
	 * authenticationChallenged, and callers read the result through getChallenge.
	 */
	private void onAuthChallenge(
			AuthEvent event ) throws UnsupportedEncodingException
	{
		String type = "SOL";

		// Initialize the CAPTCHA challenge
		if ( event.getStatusDetailCode() == 3015 )
		{
			String context = event.getChallengeContext();
			String url = event.getChallengeUrl()
					+ "?devId="
					+ Session.getDevID()
					+ "&context="
					+ context
					+ "&language="
					+ mSession.getLanguage();
			String imageUrl = url + "&f=image";
			String audioUrl = url + "&f=audio";

			String info = event.getInfo();
			mChallenge = new AuthChallenge("captchaChallenge", info,
						null, imageUrl, audioUrl);

		}
		else
		{

			if ( event.getStatusDetailCode() == 3011 )
				type = "userPassChallenge";
			else if ( event.getStatusDetailCode() == 3012 )
			{
				type = "securidChallenge";
			}
			else if ( event.getStatusDetailCode() == 3013 )
				type = "securidNextChallenge";
			else if ( event.getStatusDetailCode() == 3014 )
				type = "asqChallenge";
			else if ( event.getStatusDetailCode() == 3019 )
				type = "SOL";

			// Generic challenge handling
			String info = event.getInfo();

			mChallenge = new AuthChallenge(type, info, null, null, null);
		}

		mSession.setSessionState("authenticationChallenged");

	}

	/* Internal function for handling errors */
	private void onAuthError() throws UnsupportedEncodingException
	{
		mSession.setSessionState("authenticationFailed");
	}

	/* Last challenge received from the server */
	public AuthChallenge getChallenge()
	{
		return mChallenge;
	}

	public String getSessionKey()
	{
		return mSessionKey;
	}

	public AuthToken getAuthToken()
	{
		return mAuthToken;
	}

	public String getScreenName()
	{
		return mScreenName;
	}

	public void setScreenName(
			String screenName )
	{
		mScreenName = screenName;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(
			String password )
	{
		mPassword = password;
	}

	public String getSecurID()
	{
		return mSecurID;
	}

	public void setSecurID(
			String securID )
	{
		mSecurID = securID;
	}

	/**
	 * For example, an identity with a token and a key still needs authentication when its stored
	 * device id differs from the hardware id.
	 */
	public static boolean isAuthNeeded(
			IdentityPreference possibleIdentity )
	{
		// Auth is needed when session info is missing or was stored for another device id
		String devIdFromPrefs = possibleIdentity.getDevId();
		String devIdFromHardware = Session.getDevID();
		return ( StringUtil.isNullOrEmpty(possibleIdentity.getSessionKey()) || possibleIdentity
				.getAuthToken() == null || devIdFromPrefs == null || !devIdFromPrefs.equals(devIdFromHardware) );
	}

	/**
	 * Acts only on the sessionStarting subtype and only when a current identity exists. Facebook
	 * identities keep their icon URL, but first and last names are copied whenever a user is
	 * present. A failed save is only logged.
	 */
	private void onSessionEvent(
			SessionEvent ev )
	{
		int sc = ev.getStatusCode();
		int sdc = ev.getStatusDetailCode();
		String subtype = ev.getType();
		if ( Globals.tracing( 4 ) )
			Log.d( "aim", "AuthenticationManager#onSessionEvent() Status code: " + sc + " statusDetailCode: " + sdc + " type: " + ev.getType() + " subtype: " + subtype );

		if ( subtype != null && subtype.equals( "sessionStarting" ) )
		{
			IdentityPreference p = mIdentityManager.getCurrentIdentity();
			if ( p != null )
			{
				User user = ev.getUser();
				if ( user != null && !p.isFacebook() )
				{
					p.setIconURL( user.getBuddyIconURL() );
				}
				if ( user != null )
				{
					p.setFirstName(user.getFirstName());
					p.setLastName(user.getLastName());
				}
				try
				{
					mIdentityManager.save();
				}
				catch ( Exception e )
				{
					Log.e( "aim", "AuthenticationManager#onSessionEvent() saving identity prefs failed!", e );
				}
			}
		}
	}

	/**
	 * Clearing the reference makes repeated calls do nothing.
	 */
	public void cancelCurrentSignOnTask()
	{
		if ( mCurrentSignOnTask != null )
		{
			mCurrentSignOnTask.cancel();
			mCurrentSignOnTask = null;
		}
	}

	/**
	 * Cancels both the sign-on request and any session-start task, so either stage of sign-in
	 * stops.
	 */
	public void stopSigninProcess()
	{
		cancelCurrentSignOnTask();
		if ( mSession != null )
			mSession.cancelCurrentStartSessionTask();
	}

	/**
	 * Falls back to the tab host when no activity is passed; if neither exists, sign-in stops but
	 * no sign-out runs.
	 */
	public void stopSigninProcessAndSignOut(
			Activity sourceActivity )
	{
		stopSigninProcess();
		if ( sourceActivity != null )
		{
			MenuHandler.signOut(sourceActivity);
		}
		else if ( TabHostActivity.get() != null )
		{
			MenuHandler.signOut(TabHostActivity.get());
		}
	}

}
