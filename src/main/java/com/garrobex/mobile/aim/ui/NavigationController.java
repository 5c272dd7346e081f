/*
 * Launches the app's screens from one Context by building an Intent for each target activity and
 * picking its launch flags and extras. The constructor registers a listener with the session's
 * event manager. When a service configuration event arrives, that listener records the permission
 * string and host from it, or fixed defaults when the event is null, and then calls
 * startFacebookSignInActivity. startSplashActivity and startTabHostActivity start their screens
 * for a result, and the splash path can also start a signed session first. Every method that casts
 * mContext needs it to be an Activity.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.ServiceConfigEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.IdentityPreference;

public class NavigationController {

  /////////////////////////////////////////////////////////////////////////////
  // Data Members
  /////////////////////////////////////////////////////////////////////////////
  protected Context mContext;
  /**
   * True until a non-null configuration event is handled; the listener sets it back to true
   * whenever it receives a null event.
   */
  protected boolean shouldFetchConfiguration;
  /**
   * Written by the configuration listener, either from the event or from the fixed comma-separated
   * default below.
   */
  protected String permissionString;
  protected String appKeyHost;

  public NavigationController(Context context) {
    mContext = context;
    shouldFetchConfiguration = true;
    EventListener<ServiceConfigEvent> mServiceConfigEventListener = new EventListener<ServiceConfigEvent>() {
      public boolean onEvent(ServiceConfigEvent serviceConfigEvent) {
        // A null event counts as missing configuration, so the defaults are used and the fetch
        // flag stays set.
        if (serviceConfigEvent != null) {
          shouldFetchConfiguration = false;
          permissionString = serviceConfigEvent.getPermissions();
          appKeyHost = serviceConfigEvent.getAppKeyHost();
        } else {
          shouldFetchConfiguration = true;
          // Used as the permission list whenever the event carries none; the names are joined by
          // commas with no spaces.
          permissionString = 
          	"email,offline_access," +
          	"read_stream,publish_stream,user_activities,friends_activities," +
          	"user_events,friends_events,user_likes,friends_likes,user_photos," +
          	"friends_photos,user_status,friends_status,user_videos," +
          	"friends_videos,read_requests,read_friendlists,manage_pages," +
          	"read_mailbox,user_photo_video_tags,friends_photo_video_tags," +
          	"xmpp_login";
          appKeyHost = "service-host.example";
        }
        // Runs after both branches, so every configuration event, null or not, leads to this call
        // once the fields are updated.
        startFacebookSignInActivity();
        return false;
      }
    };
    // Each construction registers one more listener, so every controller instance reacts to
    // configuration events separately.
    Globals.getSession().getEventManager().addEventListener(mServiceConfigEventListener);    
  }

  /////////////////////////////////////////////////////////////////////////////////
  // Activity Start Methods
  /////////////////////////////////////////////////////////////////////////////////

  public void startCreateAccountActivity() {
    Intent createAccountIntent = new Intent(mContext, CreateAccountActivity.class);
    mContext.startActivity(createAccountIntent);
  }

  public void startAccountActivity(boolean performSiginOnForMAIN) {
	  Intent accountIntent = new Intent(mContext, AccountActivity.class);
	  // With CLEAR_TOP, an AccountActivity already in the task is brought forward and the
	  // activities above it are finished, instead of stacking a second copy.
	  accountIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  mContext.startActivity(accountIntent);	  
  }

  public void startAimSignInActivity() {
	  Intent signInIntent = new Intent(mContext, AimSignInActivity.class);
	  signInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  mContext.startActivity(signInIntent);	  
  }
  
  public void startFacebookSignInActivity() {
  }

  /**
   * Needs mContext to be an Activity, because the launch casts it to call startActivityForResult;
   * any other Context fails with a ClassCastException.
   */
  public void startSplashActivity(String screenName, int requestCode, boolean performSignOn) {
    	Intent splashIntent = new Intent(mContext, AimSplashActivity.class);
    	splashIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	splashIntent.putExtra("screen_name", screenName);
    	// Looks up the signed-in identity first and falls back to the stored identity for
    	// screenName only when no identity is current.
    	IdentityPreference identity = Globals.getSession().getIdentityManager().getCurrentIdentity();
        if(Globals.tracing()) Log.d("aim", "Starting Splash Screen");

    	if(identity == null) {
    	  identity = Globals.getSession().getIdentityManager().getIdentityWithAimId(screenName);
    	}
    	
        if(Globals.tracing(Integer.MIN_VALUE)) {
          if(identity != null) Log.d("aim", "Starting Splash Screen: Identity is:"+identity.toString());
          else Log.d("aim", "Starting Splash Screen: Identity is NULL!!!!");
        }
    	
    	// A signed session starts only when sign-on is requested and an identity was found;
    	// otherwise the splash still opens and only the tracing logs differ.
    	if(performSignOn && identity != null ) {
    	Globals.getSession().getAuthenticationManager().startSignedSession(identity.getAuthToken(), identity.getSessionKey(), identity.isInvisible());
    	} else if(Globals.tracing(Integer.MIN_VALUE)) { 
    	  Log.d("aim", "Starting Splash Screen: startSignedSession is false or identity is null");
    	    Log.d("aim", "startSignedSession:"+performSignOn);
    	    if(identity != null) Log.d("aim", "identity"+identity.toString());
    	}
    	// The sign-on flag and request code go in as extras, so the splash screen receives them as
    	// well as the result channel.
    	splashIntent.putExtra("perform_sign_on",performSignOn);
    	splashIntent.putExtra("requestCode", requestCode);
    	((Activity)mContext).startActivityForResult(splashIntent,requestCode);
    }

    public void startOrganizeLifestreamActivity() {
    }
    
    public void startMainActivity() {
      Intent intent = new Intent(mContext, AimActivity.class);
      mContext.startActivity(intent);
    }

	/**
	 * Starts the tab host, going through the app updating screen while a database upgrade is in progress.
	 * @param screenName The screen name passed to the tab host
	 * @param requestCode The request code - will be forwarded to the calling activity via onActivityResult
	 * @param performSignOn Whether the tab host should perform sign on
	 * @param activity The activity to start from, or null to start from the context
	 */
	public void startTabHostActivity(String screenName, int requestCode, boolean performSignOn, Activity activity) {
	  	// The extras let the tab host read the screen name, sign-on flag and request code without
	  	// depending on how it was launched.
	  	Intent intent = new Intent(mContext, TabHostActivity.class);
	  	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	  	intent.putExtra("screen_name", screenName);
	  	intent.putExtra("perform_sign_on", performSignOn);
	  	intent.putExtra("requestCode", requestCode);
	  	
	  	// During a database upgrade, the tab host intent travels as an extra inside an
	  	// AppUpdatingActivity intent, and the updating screen opens first.
	  	if(Globals.sDatabaseUpgradeInProgress){
	  		Intent appUpdatingIntent = new Intent(mContext, AppUpdatingActivity.class);
	  		appUpdatingIntent.putExtra("AppUpdatingActivity.extraNextIntent", intent);
	  		intent = appUpdatingIntent;
	  	}
	  	
	  	// The request code applies to whichever intent was chosen, so during an upgrade the result
	  	// comes back from the updating screen's launch; a null activity falls back to casting
	  	// mContext.
	  	if(activity != null)
	  		activity.startActivityForResult(intent,requestCode);
	  	else
	  		((Activity)mContext).startActivityForResult(intent,requestCode);
	}

	public void startHelpActivity() {
	    Intent helpIntent = new Intent(mContext, HelpActivity.class);
	    // The page view is recorded before launch, so it is counted even if starting the activity
	    // throws.
	    MetricsApplication.pageview("Help (PV)");
	    mContext.startActivity(helpIntent);		
	}
	
	public void startTravoltaWelcomeActivity() {
	  Intent travoltaWelcomeIntent = new Intent(mContext, TravoltaWelcomeActivity.class);
	  // SINGLE_TOP reuses the welcome screen when it is already on top instead of creating a
	  // second instance.
	  travoltaWelcomeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	  mContext.startActivity(travoltaWelcomeIntent);		
	}
}
