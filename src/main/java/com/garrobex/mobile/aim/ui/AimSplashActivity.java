/*
 * Shows a progress screen while a sign-on runs and reports how it ended back to the sign-in
 * screen. It reads the screen name and a sign-on flag from the launching intent. It listens for
 * auth, session, error and network events only while resumed. It also observes the conversation
 * manager, and any notification from it finishes the screen as a success. Each exit path sets a
 * result code from SignInActivityBase with the screen name as an extra, then finishes. Those codes
 * cover success, cancel, no connectivity, authentication failure, wrong password and rate
 * limiting. A failed-authentication state is retried once with the stored credentials before the
 * error dialog appears.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.AuthEvent;
import com.garrobex.mobile.aim.events.BaseEvent;
import com.garrobex.mobile.aim.events.ErrorEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.net.HttpURLConnection;
import java.util.Observable;
import java.util.Observer;

public class AimSplashActivity extends MetricsNoActionBarActivity implements Observer
{
  /**
   * Dialog id passed to showDialog when an auth event has status 401 with detail code 3020.
   */
  private static final int ALMOST_THERE_ALERT = 6;
  /**
   * Caps retries. The first failure raises the counter to 1, which is within the cap, so sign-on
   * is retried. A second failure makes it 2, which shows the error.
   */
  private static final int MAX_NUMBER_OF_TIMES_TO_TRY_AND_AUTHENTICATE_AFTER_A_FAILURE = 1;
  /**
   * Extra key used both to read the screen name from the launching intent and to return it with
   * every result.
   */
  public static final String EXTA_SCREEN_NAME      = "screen_name";
  public static final String START_SIGNED_SESSION  = "perform_sign_on";

  private Session                  mSession;
  private IdentityManager          mIdentityManager;
  private EventManager             mEventManager;
  private BuddyListManager         mBuddyListManager;
  private String                   mScreenName;
  private boolean                  mPerformSignOn;
  private ConversationManager      mConversationManager;
  private Activity                 mActivity                     = this;
  /**
   * Counts authenticationFailed states for this activity instance and is never reset.
   */
  private int                      mNumberOfTimesAuthenticationFailed = 0;


  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate( savedInstanceState );
    requestWindowFeature(Window.FEATURE_NO_TITLE);
  
    // Retrieve screen name from the previous activity
    Intent intent = getIntent();
    final Bundle extras = intent.getExtras();

    mScreenName = extras != null ? extras.getString(EXTA_SCREEN_NAME) : null;
    // A missing extra reads as false, so the connectivity check below runs only when a sign-on was
    // requested.
    mPerformSignOn = extras != null ? extras.getBoolean(START_SIGNED_SESSION) : false;

    setContentView(R.layout.splash);

    mSession = Globals.getSession();

    // finish does not stop the rest of onCreate, so the managers and views below are still set up.
    if (!mSession.isConnected() && mPerformSignOn)
      onNoConnectivity();

    mIdentityManager = mSession.getIdentityManager();
    mEventManager = mSession.getEventManager();
    mBuddyListManager = mSession.getBuddyListManager();
    mConversationManager = mSession.getConversationManager();

    // Registers for conversation changes. Any update call finishes the screen with the success
    // result.
    if( mConversationManager != null )
    {
      mConversationManager.addObserver( this );
    }

    mCancelButton = (Button)findViewById(R.id.splash_cancel);

    mCancelButton.setTypeface(Globals.sAdelleSans_SemiBold);

    mCancelButton.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          canceledHelper();
        }
      }
    );

    mProgressBar = (ProgressBar)findViewById(R.id.splash_progress);
    mProgressBar.setVisibility(View.VISIBLE);
  }

  @Override
  protected void onPause()
  {
    super.onPause();

    // Listeners exist only between onResume and onPause, so events arriving while paused are not
    // handled here.
    mEventManager.removeEventListener(mAuthEventListener);
    mEventManager.removeEventListener(mErrorEventListener);
    mEventManager.removeEventListener(mSessionEventListener);
    mEventManager.removeEventListener(mNetworkEventListener);

    // If the buddy list became ready, pausing ends the screen as a success.
    if (mBuddyListManager != null && mBuddyListManager.isReadyToShowBuddyList())
    {
      setTheme( android.R.style.Theme_NoDisplay );
      finishHelper();
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();

    if( mEventManager != null )
    {
      mEventManager.addEventListener(mAuthEventListener);
      mEventManager.addEventListener(mErrorEventListener);
      mEventManager.addEventListener(mSessionEventListener);
      mEventManager.addEventListener( mNetworkEventListener );
    }

    // The else belongs to the inner if. The connectivity check runs only when a buddy list manager
    // exists and the list is not yet ready.
    if( mBuddyListManager != null )
      if (mBuddyListManager.isReadyToShowBuddyList())
      {
        setTheme( android.R.style.Theme_NoDisplay );
        finishHelper();
      }
      else if (!mSession.isConnected())
        onNoConnectivity();
  }

  @Override
  protected void onDestroy()
  {
    if( mConversationManager != null )
    {
      // Unregisters the observer so a later conversation change cannot call update on a destroyed
      // activity.
      mConversationManager.deleteObserver( this );
    }

    super.onDestroy();
  }

  /**
   * Each of the three alert helpers sets a result code only when OK is tapped, then finishes. They
   * differ only in message and code.
   */
  protected void showAuthenticationError() {
    Dialogs.showAndStyleAlertDialog(
       new AlertDialog.Builder(this)
         .setTitle(R.string.app_name)
         .setMessage(R.string.err_auth_failed)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
             Intent intent = new Intent();
             intent.putExtra(EXTA_SCREEN_NAME, mScreenName);
             mActivity.setResult(SignInActivityBase.RESULT_CODE_AUTHENTICATION_FAILED, intent);
             mActivity.finish();
           }
         })
       .create() );
  }

  private void showIncorrectUsernameOrPasswordError() {
    Dialogs.showAndStyleAlertDialog(
       new AlertDialog.Builder(this)
         .setTitle(R.string.app_name)
         .setMessage(R.string.err_incorrect_login)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
             Intent intent = new Intent();
             intent.putExtra(EXTA_SCREEN_NAME, mScreenName);
             mActivity.setResult(SignInActivityBase.RESULT_CODE_WRONG_PASSWORD, intent);
             mActivity.finish();
           }
         })
       .create() );
  }

  private void showRateLimitedDialog() {
    Dialogs.showAndStyleAlertDialog(
       new AlertDialog.Builder(this)
         .setTitle(R.string.app_name)
         .setMessage(R.string.err_rate_limit)
         .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int whichButton) {
             Intent intent = new Intent();
             intent.putExtra(EXTA_SCREEN_NAME, mScreenName);
             mActivity.setResult(SignInActivityBase.RESULT_CODE_RATE_LIMITED, intent);
             mActivity.finish();
           }
         })
        .create());
  }

  /**
   * Branches on the session's current state string rather than on the event. Only unmatched states
   * fall back to the event's status code.
   */
  private void onSessionStateChanged(BaseEvent event) {
    String s = mSession.getSessionState();

    if (s.equals("rateLimited")) {
      showRateLimitedDialog();
    } else if (s.equals("online")) {
      // Coming online only requests the buddy list. This screen stays open until the observer or a
      // later pause or resume finishes it.
      Globals.getSession().getBuddyListManager().getBuddyList();
    }
    else if (s.equals("authenticationFailed")) {
      if( Globals.tracing() )
        Log.i( "AUTH", "Authentication failed, on try #" + mNumberOfTimesAuthenticationFailed );

      mNumberOfTimesAuthenticationFailed++;

      IdentityPreference pref = mIdentityManager.getCurrentIdentity();

      String screenName   = null;
      String password     = null;

      // clear the cached auth token and session info
      if (pref != null) {
        // The cached auth token, session key and session info are cleared. The retry below starts
        // from the stored screen name and password.
        pref.setAuthToken(null);
        pref.setSessionKey(null);
        pref.clearSessionInfo();
        screenName = pref.getScreenName();
        password   = pref.getPassword();
      }

      // Retries only within the cap, with an identity present and both credentials non-empty. Any
      // other case, or an exception from the retry, shows the authentication error.
      if ((mNumberOfTimesAuthenticationFailed <= MAX_NUMBER_OF_TIMES_TO_TRY_AND_AUTHENTICATE_AFTER_A_FAILURE) &&
          (pref != null) &&
          !(StringUtil.isNullOrEmpty(screenName) || StringUtil.isNullOrEmpty(password))) {
        try {
          Globals.getSession().getAuthenticationManager().authenticate(screenName, password, null);
        } catch (Exception e) {
          showAuthenticationError();
        }
      }

      else
          showAuthenticationError();
    }
    else if (event.getStatusCode() != HttpURLConnection.HTTP_OK && event.getStatusCode() > 0)
    {
      showAuthenticationError();
    }
  }

  private void onSessionEvent(SessionEvent event) {
    if (Globals.tracing(Log.INFO)) {
      Log.i( "aim", "onSessionEvent: Status code: " + event.getStatusCode());
      Log.i( "aim", "onSessionEvent: StatusDetailCode: " + event.getStatusDetailCode());
      Log.i( "aim", "onSessionEvent: Type: " + event.getType());
      Log.i( "aim", "onSessionEvent: mSession.getSessionState(): " + mSession.getSessionState());
    }

    String s = event.getType();

    // Only events of type stateChanged are acted on. A null type is ignored.
    if (s != null && s.equals("stateChanged")) { onSessionStateChanged(event); }
  }

  private void onAuthEvent(AuthEvent event) {
    if( Globals.tracing(Log.INFO) ) {
      Log.i( "aim", "onAuthEvent: Status code: " + event.getStatusCode());
      Log.i( "aim", "onAuthEvent: StatusDetailCode: " + event.getStatusDetailCode());
      Log.i( "aim", "onAuthEvent: Type: " + event.getType());
    }

    // These detail codes are checked before any status code and always show the wrong-password
    // dialog.
    if( (event.getStatusDetailCode() == 3011) ||
        (event.getStatusDetailCode() == 3012) ||
        (event.getStatusDetailCode() == 3013) ||
        (event.getStatusDetailCode() == 3015) ||
        (event.getStatusDetailCode() == 3019) )
    {
      if (event != null && Globals.tracing()) {
        Log.i( "aim", "onErrorEvent: Status code: " + event.getStatusCode());
        Log.i( "aim", "onErrorEvent: StatusDetailCode: " + event.getStatusDetailCode());
        if (!StringUtil.isNullOrEmpty(event.getType()))
          Log.i( "aim", "onErrorEvent: Type: " + event.getType());
      }

      showIncorrectUsernameOrPasswordError();
    }

    else if (event.getStatusCode() != HttpURLConnection.HTTP_OK) {
      if (event.getStatusCode() == 460)
        showIncorrectUsernameOrPasswordError();
      else if ((event.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) &&
               (event.getStatusDetailCode() == 3020))
        showDialog(ALMOST_THERE_ALERT);
      else if ((event.getStatusCode() == 420) ||
               (event.getStatusCode() == 418)) {
        showRateLimitedDialog();
      } else if (event.getStatusCode() == 405 )
        showAuthenticationError();
      else if( event.getStatusCode() > 399 && event.getStatusCode() < 600 )
        showAuthenticationError();
      else
        onSessionStateChanged(event);
    }
  }

  /**
   * Called by the conversation manager. Any notification ends the splash as a successful sign-in.
   */
  public void update(Observable observable, Object data)
  {
    if( Globals.tracing() )
      Log.i( "aim", "AimSplashActivity().update():" );

    finishHelper();
  }

  private EventListener<AuthEvent> mAuthEventListener = new EventListener<AuthEvent>() {
      public boolean onEvent(AuthEvent event) {
          onAuthEvent(event);
          return false;
      }
  };

  private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>() {
      public boolean onEvent(SessionEvent event) {
        onSessionEvent(event);
        return false;
      }
  };

  /**
   * Every error event shows the authentication error, whatever its codes.
   */
  private EventListener<ErrorEvent> mErrorEventListener =  new EventListener<ErrorEvent>() {
      public boolean onEvent(ErrorEvent event) {
    if( Globals.tracing(Log.INFO) ) {
        Log.i( "aim", "onErrorEvent: Status code: " + event.getStatusCode());
        Log.i( "aim", "onErrorEvent: StatusDetailCode: " + event.getStatusDetailCode());
        Log.i( "aim", "onErrorEvent: Type: " + event.getType());
        Log.i( "aim", "onErrorEvent: Error: " + event.getError().toString());
        Log.i( "aim", "mSession.getSessionState(): " + mSession.getSessionState());
      }
            showAuthenticationError();
        return false;
      }
  };

  // Leave the splash screen as soon as connectivity is lost
  private EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
  {
      public boolean onEvent( NetworkEvent event )
      {
          // A lost connection ends the splash. Events while still connected only log.
          if( event != null && Globals.getSession() != null )
          {
              boolean connected = Globals.getSession().isConnected();
              if( Globals.tracing(Log.INFO) )
              {
                  Log.i( "aim", "AimSplashActivity: NetworkEvent: " + event.getType() );
                  Log.i( "aim", "AimSplashActivity: isConnected: " + connected );
              }
              if( !connected )
                  onNoConnectivity();
          }
          return false;
      }
  };

  /**
   * Shows a long toast, returns the no-connectivity result with the screen name, and finishes.
   */
  private void onNoConnectivity()
  {
      Toast.makeText( Globals.sContext, Globals.sContext.getResources().getString( R.string.no_connectivity_toast ), Toast.LENGTH_LONG ).show();
      Intent intent = new Intent();
        intent.putExtra( EXTA_SCREEN_NAME, mScreenName );
        setResult( SignInActivityBase.RESULT_CODE_NO_CONNECTIVITY, intent );
      finish();
  }
  /**
   * Success exit, used by the observer update and by the buddy-list-ready checks in onPause and
   * onResume.
   */
  private void finishHelper()
  {
    if( Globals.tracing() )
      Log.i( "aim", "AimSplashActivity().finishHelper():" );

    Intent intent = new Intent();
    intent.putExtra(EXTA_SCREEN_NAME, mScreenName);
    setResult(SignInActivityBase.RESULT_CODE_SIGNIN_FINISHED_OK, intent);
    finish();
  }

  /**
   * Back behaves like the cancel button and returns the canceled result instead of closing without
   * one.
   */
  @Override
  public void onBackPressed()
  {
    canceledHelper();
  }

  private void canceledHelper()
  {
    Intent intent = new Intent();
    intent.putExtra(EXTA_SCREEN_NAME, mScreenName);
    setResult(SignInActivityBase.RESULT_CODE_AIM_SPLASH_CANCELED,intent);
    finish();
  }

  /**
   * Assigned in onCreate, which makes the progress bar visible at start.
   */
  private ProgressBar mProgressBar = null;
  private Button      mCancelButton = null;
}
