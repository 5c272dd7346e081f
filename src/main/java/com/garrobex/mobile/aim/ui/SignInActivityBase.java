package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.models.AuthenticationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;

/**
 * Base for sign-in screens. The session listener lives from onCreate to onDestroy, and the network
 * listener only from onResume to onPause.
 */
public abstract class SignInActivityBase extends MetricsNoActionBarActivity
{
	// RequestCodes
	public static final int REQUEST_CODE_SPLASH_ACTIVITY = 0;
	/**
	 * Request codes (0, 5-11, 14) and result codes (1-4, 12, 13) never share a value.
	 */
	public static final int REQUEST_CODE_AUTO_SIGN_IN = 5;
	public static final int REQUEST_CODE_CREATE_ACCOUNT_ACTIVITY = 6;
	public static final int REQUEST_CODE_LOAD_FROM_AIM_SIGNIN_ACTIVITY = 7;
	public static final int REQUEST_CODE_LOAD_FROM_AIM_ACCOUNT_ACTIVITY = 8;
	public static final int REQUEST_CODE_LOAD_FROM_FACEBOOK_SIGNIN_ACTIVITY = 9;
	public static final int REQUEST_CODE_LOAD_FROM_NOTIFICATION_TRAY = 10;
	public static final int REQUEST_CODE_ALREADY_ONLINE_JUST_LOAD_UI = 11;
	public static final int REQUEST_CODE_FROM_NOTIFICATION_MARK_ALL_AS_READ = 14;

	// Dialog IDs
	protected static final int DIALOG_AUTHENTICATION_FAILED = 0;

	// Result Codes
	public static final int RESULT_CODE_AIM_SPLASH_CANCELED = 12;
	public static final int RESULT_CODE_SIGNIN_FINISHED_OK = 13;
	public static final int RESULT_CODE_AUTHENTICATION_FAILED = 1;
	public static final int RESULT_CODE_WRONG_PASSWORD = 2;
	public static final int RESULT_CODE_RATE_LIMITED = 3;
	public static final int RESULT_CODE_NO_CONNECTIVITY = 4;

	// Intent parameters
	public static final String SCREEN_NAME = "screen_name";

	// Common member variables
	protected AuthenticationManager mAuthenticationManager;
	protected IdentityManager mIdentityManager;
	protected Session mSession;
	protected EventManager mEventManager;
	protected NavigationController mNavigationController;
	/**
	 * Registered only while resumed, so network changes that happen while paused reach no UI.
	 */
	protected EventListener<NetworkEvent> mNetworkEventListener;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// set up common member variables
		mSession = Globals.getSession();
		mIdentityManager = mSession.getIdentityManager();
		mAuthenticationManager = mSession.getAuthenticationManager();
		mEventManager = mSession.getEventManager();
		mNavigationController = Globals.getSession().getNavigationController(this);
		
		// Add session event listener
		mEventManager.addEventListener(mSessionEventListener);
		
		// Define network connectivity event listener
		mNetworkEventListener = new EventListener<NetworkEvent>() {

			@Override
			public boolean onEvent(NetworkEvent e) {
				updateUIViaNetworkStatus();
				return false;
			}};
	}

	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>() 
	{
		@Override
		public boolean onEvent(SessionEvent event) {
			onSessionEvent(event);
			return false;
		}
	};
    
	/**
	 * Listen to Session Events
	 * @param event
	 */
	protected void onSessionEvent(SessionEvent event) {
		String subtype = event.getType();
		
		if (subtype == null)
			return;
		
		// A starting session closes this sign-in screen. Any other event type is ignored.
		if(subtype.equals("sessionStarting")) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		
		// Remove session event listener
		mEventManager.removeEventListener(mSessionEventListener);
		
		super.onDestroy();
	}

	/**
	 * Update UI based on Network Connectivity
	 */
	protected void updateUIViaNetworkStatus() {
		// Runs only from the network listener, so update() is not called on resume itself.
		update(mSession.isConnected());
	}

	/**
	 * Sub-classes should override this method to update their UI based on Network Connectivity and enable or disable components there
	 * @param connected network connected
	 */
	protected void update(boolean connected) {
		// do nothing by default
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Add Network Connectivity Listener
		mEventManager.addEventListener(mNetworkEventListener);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Remove Network Connectivity Listener
		mEventManager.removeEventListener(mNetworkEventListener);
	}

	/**
	 * Replaces the menu contents with the main menu.
	 * Activity classes derived from SignInActivityBase can add their own menu items when overriding this method.
	 * @param menu instance where to add menu items
	 * @return true to display the menu
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Cleared first because this runs each time the menu is shown; otherwise mainmenu items
		// would be added again on every call.
		menu.clear();
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mainmenu, menu);
		
		return true;
	}

	/**
	 * Show authentication failed error dialog
	 */
	protected void showError() {
		showDialog(DIALOG_AUTHENTICATION_FAILED);
	}
	
	/**
	 * @return the current date in seconds
	 */
	protected long getDateInSeconds(){
		// Integer division truncates, e.g. 1999 ms gives 1 s.
		return (AIMUtils.getDateInMilliseconds()/1000);
	}

	/**
	 * Load Facebook Sign In Activity
	 */
	protected void startFacebookSignInActivity() {
		mNavigationController.startFacebookSignInActivity();
	}

	/**
	 * Load Splash Activity 
	 * @param screenName (pre-populate splash screen with it)
	 */
	protected void startSplashActivity(String screenName) {
		mNavigationController.startSplashActivity(screenName, REQUEST_CODE_SPLASH_ACTIVITY, false);
	}

	protected void startTabHostActivity(String screenName, int requestCode, boolean startSplash, Activity from) {
		mNavigationController.startTabHostActivity(screenName, requestCode, startSplash, from);
	}

	/**
	 * Load AIM Sign In Activity
	 */
	protected void startAimSignInActivity() {
		mNavigationController.startAimSignInActivity();
	}

	/**
	 * Load Create Account Activity
	 */
	protected void startCreateAccountActivity() {
		mNavigationController.startCreateAccountActivity();
	}
	
	/**
	 * Listen to menu item selected event
	 * @return true/false value to indicate if the menu item selected by the user has been handled
	 * @param item menu item that was selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The superclass result is ignored. Only menu_help is handled here, and false lets an
		// overriding subclass handle its own items.
		super.onOptionsItemSelected(item);
		
	    switch (item.getItemId())
	    {
	    case R.id.menu_help:
	    	mNavigationController.startHelpActivity();
			return true;

		default:
			return false;
	    }
	}
	
	@Override
	public void onAttachedToWindow() 
	{
	    super.onAttachedToWindow();
	    Window window = getWindow();
	    // The window format is set once the window is attached, so the window uses a translucent
	    // pixel format.
	    window.setFormat(PixelFormat.TRANSLUCENT);
	}
}
