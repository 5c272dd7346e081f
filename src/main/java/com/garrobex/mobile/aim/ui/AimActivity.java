/*
 * Acts as the launch router: onCreate collects the session, the identity manager and the last
 * signed-on identity, shows memory-error toasts requested through intent extras, and after an
 * upgrade shows a "what's new" dialog before routing. launchTabHostActivity then picks one of
 * three paths. A live signed-in session goes to the tab host, or to chat setup for a share intent.
 * Otherwise, with the EULA accepted and a remembered screen name, it goes to the tab host with the
 * opposite flag. Anything else goes to the EULA, sign-in or account screen. Every routing path
 * ends by finishing this activity, and onDestroy unregisters any event listeners still held.
 */
package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.activity.MetricsActivity;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.events.UnreadEvent;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.LoggingUtil;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.List;

/**
 * Entry activity of the application; determines which activity is shown
 * based on the application state.
 */


public class AimActivity extends MetricsActivity {

	/**
	 * Public dialog identifiers; the values skip some numbers, so a new constant must be checked
	 * against every existing value to stay unique.
	 */
	public final static int SETICON_DIALOG = 1;
	public final static int UPLOADPHOTO_DIALOG = 2;
	public final static int LOADING_ACTIVITY_DIALOG = 3;
	public final static int ACTIVITY_NOT_FOUND_DIALOG = 4;
	public final static int INVITE_FROM_GTALK = 5;
	public final static int DELETE_BUDDY_DIALOG = 10;
	public final static int DELETE_GROUP_DIALOG = 11;
	public final static int BLOCK_BUDDY_DIALOG = 12;
	public final static int UNBLOCK_BUDDY_DIALOG = 13;
	public final static int ADD_GROUP_DIALOG = 14;
	public final static int EDIT_GROUP_DIALOG = 15;
	public final static int REPORT_USER_DIALOG = 16;
	public final static int EDIT_USER_DIALOG = 17;
	public final static int ADD_BUDDY_DIALOG = 18;
	public final static int CLOSE_CONVERSATION_DIALOG = 19;
	public final static int CLOSE_ALL_DIALOG = 20;
	public final static int SEND_TEXT_DIALOG = 22;
	public final static int SET_ICON_DIALOG = 23;
	public final static int UPLOAD_PHOTO_DIALOG = 24;
	public final static int INSERT_EMOTICON_DIALOG = 25;
	public final static int PROGRESS_FOR_CLEAR_STATUS_DIALOG = 26;
	public final static int SET_UP_GOOGLE_TALK = 27;	
	public final static int SAVE_SINGLE_IMAGE = 28;
	public final static int GOOGLE_IMAGE_SEARCH_DIALOG = 29;
	public static final int LEAVE_PICNIC_DIALOG = 30;
	public static final int EDIT_PICNIC_DIALOG = 31;
	public static final int KICK_USER_DIALOG = 32;
	public static final int SET_STATUSTEXT_DIALOG = 33;
	public static final int NEW_PICNIC_DIALOG = 34;
	public static final int UPDATE_NAME_DIALOG = 35;
	public static final int BLOCK_BUDDY_DETAILS_DIALOG = 36;
	public static final int SESSION_ENDING_DIALOG = 37;	
	public final static int CLEAR_CONVERSATION_DIALOG = 38;
	public final static int REPORT_SPAM_UNKNOWN_USER_DIALOG = 39;
	public final static int REPORT_ABUSE_UNKNOWN_USER_DIALOG = 40;
	public final static int DIALOG_AUTHENTICATION_FAILED = 41;
	public final static int ADD_BUDDY_TO_GROUP_DIALOG = 42;
	
	/**
	 * Kept apart from the numbered dialog series above, at 100.
	 */
	public static final int FILTER_DIALOG = 100;
	
	/**
	 * Holds this activity itself, assigned in onCreate.
	 */
	protected Activity mContext;
	
	protected Session mSession;
	protected IdentityManager mIdentityManager;
	protected EventManager mEventManager;
	/**
	 * Filled only by launchSigninScreen, and stays null if there is no identity manager.
	 */
	protected List<IdentityPreference> mAllIdentities;
	
	/**
	 * Removed from mEventManager and set back to null by cleanup whenever non-null.
	 */
	protected EventListener<NetworkEvent> mNetworkEventListener;
	protected EventListener<UnreadEvent> mUnreadEventListener;
	protected EventListener<SessionEvent> mSessionEventListener;
	protected NavigationController mNavigationController;
	
	protected Paint sPaintWhiteText;
	
	public final static int RESULT_CLOSE = 2;

    public final static String INSTALLED_VERSION_NAME = "installedVersionName";
	
	public final static String EXTRA_OUT_OF_MEMORY_ERROR = "AimActivity.extraOutOfMemoryError";
	public final static String EXTRA_OUT_OF_MEMORY_ERROR_RESTART = "AimActivity.extraOutOfMemoryErrorRestart";

	/**
	 * Only the key's presence in the incoming extras counts, whatever its value; it is passed on
	 * to AccountActivity when the session was remotely ended.
	 */
	public final static String SESSION_ENDED_KEY = "aol.client.session.ended";
	public final static String SIGN_IN_WITHOUT_ASKING_USER = "aol.client.session.signinwithoutaskinguser";

	
	
	/**
	 * Both are set in onCreate and passed explicitly to launchTabHostActivity, including from the
	 * upgrade dialog's button callback that runs later.
	 */
	boolean sessionRemotelyEnded = false;
	IdentityPreference identity = null;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		mNavigationController = Globals.getSession().getNavigationController(this);
		LoggingUtil.logAppBuildInfo("aim", this);
		mContext = this;
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mIdentityManager = mSession.getIdentityManager();
		
		// If both memory-error extras are present, only the restart message is shown, because of
		// the else-if.
		Bundle extras = getIntent().getExtras();
		if( extras != null ){
			if( extras.containsKey(SESSION_ENDED_KEY) ){
				sessionRemotelyEnded = true;
			}

			if( extras.containsKey(EXTRA_OUT_OF_MEMORY_ERROR_RESTART) ){
				Toast.makeText(this, getResources().getString(R.string.memory_error_restart), Toast.LENGTH_LONG).show(); 
			}
			else if( extras.containsKey(EXTRA_OUT_OF_MEMORY_ERROR) ){
				Toast.makeText(this, getResources().getString(R.string.memory_error_cleanup), Toast.LENGTH_LONG).show(); 
			}
			
		}
		if (mIdentityManager != null) {
			// Stays null when there is no identity manager, which blocks both tab host branches in
			// launchTabHostActivity.
			identity = mIdentityManager.getIdentityWithAimId(IdentityManager.getLastSignedOnScreenName());
		}
		

		// Diagnostic logging only; each getter result is null-checked before it is dereferenced.
		if (Globals.tracing(Integer.MIN_VALUE)) {
			Log.d("aim","AimActivity: sessionRemotelyEnded: "+sessionRemotelyEnded);
			Log.d("aim","AimActivity: mSession: "+mSession);
			Log.d("aim","AimActivity: mSession.isOnline: "+mSession.isOnline());
			
			IdentityPreference currentIdentity = (mIdentityManager != null) ? mIdentityManager.getCurrentIdentity() : null;
			if(currentIdentity != null){
				Log.d("aim","AimActivity: currentIdentity: "+currentIdentity.toString());
			} else {
				Log.d("aim","AimActivity: currentIdentity: null");
			}
			
			if( (currentIdentity == null) || StringUtil.isNullOrEmpty( currentIdentity.getMyInfo() )){
				Log.d("aim","AimActivity: currentIdentity.getMyInfo(): null");
			} else {
				Log.d("aim","AimActivity: currentIdentity(): "+currentIdentity.getMyInfo());
			}
			
			if( mSession.getMyInfo() == null ){
				Log.d("aim","AimActivity: mSession.getMyInfo(): null");
			} else {
				Log.d("aim","AimActivity: mSession.getMyInfo(): "+mSession.getMyInfo());
			}
			
			if( (mSession.getMyInfo() == null) || StringUtil.isNullOrEmpty(mSession.getMyInfo().getAimId()) ){
				Log.d("aim","AimActivity: mSession.getMyInfo().getAimId(): null");
			} else {
				Log.d("aim","AimActivity: mSession.getMyInfo().getAimId(): "+mSession.getMyInfo().getAimId());
			}
			
		}
		
		// The stored value is compared with the running version. Example: stored "1.0", running
		// "1.1", EULA accepted gives the dialog; an empty stored value, as before any launch,
		// skips it.
		final String sOldVersionName = Globals.getPermState("version_name");
		final String sNewVersionName = AIMUtils.getClientVersion(this);
		
		// After an upgrade, show the "what's new" dialog before continuing
		if ( (isEULAAccepted()) && (sOldVersionName.length() > 0) && (!sOldVersionName.equals(sNewVersionName))) {
	        // The dialog cannot be cancelled, so routing continues only through the OK button.
	        View v = (ViewGroup) getLayoutInflater().inflate(R.layout.help_whats_new, null, false);
	        ((TextView) v.findViewById(R.id.aim_version)).setText(AIMUtils.getClientVersion(this));
	        
	        AlertDialog ad = new AlertDialog.Builder(this)
	        .setTitle(R.string.whats_new_title)
	        .setView(v)
	        .setCancelable(false)
	        .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					launchTabHostActivity(sessionRemotelyEnded, identity);
					dialog.cancel();
				}
			})
	        .create();
	        Dialogs.showAndStyleAlertDialog(ad);
			
		} else{
			// The rating prompt bookkeeping runs only on launches without the upgrade dialog.
			AppRater.appLaunched(this);
			launchTabHostActivity(sessionRemotelyEnded, identity);
		}

	}
	
	/**
	 * Each branch finishes this activity, so it never stays on the back stack.
	 */
	void launchTabHostActivity(boolean sessionRemotelyEnded, IdentityPreference identity){
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		Uri sharedUri = (Uri)intent.getParcelableExtra(Intent.EXTRA_STREAM);
		boolean isShareIntent = false;
		if (Intent.ACTION_SEND.equals(action) && type != null) {
			isShareIntent =  
					("text/plain".equals(type) && !StringUtil.isNullOrEmpty(sharedText)) 
					|| (type.startsWith("image/") && (sharedUri != null));
		} 
		
		// Saved here, after any upgrade dialog was dismissed, so the next launch compares against
		// this version. Leaving before OK shows the dialog again.
		Globals.putPermState("version_name", AIMUtils.getClientVersion(this));

		// Direct route: not remotely ended, session not offline, a non-empty own AIM id and a
		// usable stored identity.
		if( !sessionRemotelyEnded 
				&& (mSession != null) 
				&& (!mSession.isOffline()) 
				&& (mSession.getMyInfo() != null) 
				&& (!StringUtil.isNullOrEmpty(mSession.getMyInfo().getAimId())) 
				&& (identity != null) 
				&& (!StringUtil.isNullOrEmpty(identity.getScreenName()))){
			if (Globals.tracing(Integer.MIN_VALUE)) {
				Log.d("aim","AimActivity: Session is not offline, so going directly to Tabhost ");
			}
			// The current identity is set before any screen that depends on it is started.
			mIdentityManager.setCurrentIdentity(identity);
			if(isShareIntent){
				// The incoming intent is retargeted rather than copied, so the shared text or
				// stream extras reach ChatSetupActivity unchanged.
				intent.setClass(this, ChatSetupActivity.class);
				startActivity(intent);
			}
			else {
				mNavigationController.startTabHostActivity(identity.getScreenName(), 11, false, this);
			}
			finish();
		}
		else if((mSession != null) 
				&& isEULAAccepted() 
				&& (!sessionRemotelyEnded) 
				&& (!StringUtil.isNullOrEmpty(IdentityManager.getLastSignedOnScreenName())) 
				&& (identity != null)
				&& (!StringUtil.isNullOrEmpty(identity.getScreenName()) )){
			if (Globals.tracing(Integer.MIN_VALUE)) {
				Log.d("aim","AimActivity: Session is not online, but we are AutoSigningIn" );
			}
			
			mIdentityManager.setCurrentIdentity(identity);
			mNavigationController.startTabHostActivity(identity.getScreenName(), 5, true, this);
			finish();
		}	
		else {
			if (Globals.tracing(Integer.MIN_VALUE)) {
				Log.d("aim","AimActivity: Session is Offline, so going to Account or SignInScreens ");
			}
			// Applied before the next screen is launched and this activity finishes, so this
			// activity shows no window of its own.
			setTheme( android.R.style.Theme_NoDisplay );
			internalOnCreate(sessionRemotelyEnded);
			finish();
		}
	}
	
    @Override
	protected void onPause() {
        super.onPause();
    }

    @Override
	protected void onDestroy() {
        // Listeners are released before the superclass tears the activity down.
        cleanup();
        super.onDestroy();
    }
        
    /**
     * Each listener is unregistered and nulled, so a repeated call does nothing. It relies on
     * mEventManager being non-null whenever a listener is set.
     */
    public void cleanup() {
		if(mNetworkEventListener != null) {
			mEventManager.removeEventListener(mNetworkEventListener);
			mNetworkEventListener = null;
		}
		if(mUnreadEventListener != null) {
			mEventManager.removeEventListener(mUnreadEventListener);
			mUnreadEventListener = null;
		}
		if(mSessionEventListener != null) {
			mEventManager.removeEventListener(mSessionEventListener);
			mSessionEventListener = null;
		}
	}

    @Override    
	protected void onResume() {
		super.onResume();
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Until the EULA is accepted, no sign-in or account screen is opened from here.
	 */
	private void internalOnCreate(boolean sessionRemotelyEnded) {
		if (!isEULAAccepted()) {
			// Remember the installed version before showing the EULA
            Globals.putPermState(INSTALLED_VERSION_NAME, AIMUtils.getClientVersion(this));
            launchEULAScreen();
			
		}
		else {
			launchSigninScreen(sessionRemotelyEnded);
		}
	}

	private boolean isEULAAccepted() {
		// Defaults to false when the flag has never been stored, as on a fresh install.
		return Globals.getPermStateBoolean("eula_accepted", false);
	}

	private void launchEULAScreen() {
		Intent intent = new Intent(this, EULAActivity.class);
		startActivity(intent);
	}
	
	private void startAimSignInActivity() {
		mNavigationController.startAimSignInActivity();
	}

	private void startAccountActivity(boolean sessionRemotelyEnded) {
		Intent intent = new Intent(this, AccountActivity.class);
		// CLEAR_TOP reuses an AccountActivity already in the task and clears the activities above
		// it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		if(sessionRemotelyEnded)
			intent.putExtra(SESSION_ENDED_KEY, sessionRemotelyEnded);
		
		startActivity(intent);
	}


	/**
	 * Zero saved identities or a null list lead to the sign-in screen; one or more lead to the
	 * account chooser.
	 */
	private void launchSigninScreen(boolean sessionRemotelyEnded) {
		mAllIdentities = (mIdentityManager != null) ? mIdentityManager.getAllIdentityPreferences() : null;
		if (mAllIdentities != null) {
			int countSavedIdentities = mAllIdentities.size();
			if (countSavedIdentities == 0) {
				startAimSignInActivity();
			} 
			else {
				startAccountActivity(sessionRemotelyEnded);
			}
		}
		else {		
			startAimSignInActivity();
		}
	}
	
	

}
