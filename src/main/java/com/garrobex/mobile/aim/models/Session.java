/*
 * Holds one signed-on client session: it chooses which server URLs the app calls, starts a new
 * session or restores a saved one, tracks the session state as a string, reconnects after network
 * loss, and tears everything down on sign-off. A caller constructs it, calls init to build the
 * managers and register the listeners, and then calls startSignedSession. A successful start
 * arrives as a "sessionStarting" event, or is rebuilt from two database queries whose results meet
 * in onQueryComplete. Either way it ends in startWithSessionId, which marks the session online and
 * starts fetching events. State changes are broadcast on the UI thread through the event manager.
 * The URL fields are static and shared by all instances.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MainApplication;
import com.garrobex.mobile.aim.data.ActionInfo;
import com.garrobex.mobile.aim.data.AuthToken;
import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.events.DatabaseUpgradeCompleteEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.net.Monitor;
import com.garrobex.mobile.aim.provider.BuddyListContract;
import com.garrobex.mobile.aim.transactions.ReportAction;
import com.garrobex.mobile.aim.transactions.SignOff;
import com.garrobex.mobile.aim.transactions.StartSession;
import com.garrobex.mobile.aim.ui.HelpActivity;
import com.garrobex.mobile.aim.ui.NavigationController;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.NotifyingAsyncQueryHandler;
import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.core.util.UserAgentUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("UnusedDeclaration")
public class Session implements NotifyingAsyncQueryHandler.AsyncQueryListener
{
	/**
	 * Chat log base returned by getBaseChatApiUrl only when setBaseUrl was never called and the
	 * server's well-known URLs have no secureChatLog entry.
	 */
	private static final String CHATLOG_DEF_API = "https://api.service.example/imlog/";
	/**
	 * Capability strings; init appends the same three literal values to mAssertCapabilities.
	 */
	protected static final String IM_LOGGING_UUID = "094601114C7F11D18222444553540000";

	protected static final String CLIENT_CANNOT_ACCEPT_AV_LINKS = "5B1EBDCD899A40FFB695D4C0A9E2DEAD";
	protected static final String CLIENT_CAN_ACCEPT_FTUX = "0415DDD2CB091D88B0D639D1821FF88D";

	public static final String FSS_STORE_URL = "http://api.service.example/fss/store";

	/**
	 * Last name passed to setServer, stored even when it matched none of the four environments.
	 */
	public static String server;

	/**
	 * Null until setServer or setBaseUrl runs; until then the getters below return null unless the
	 * server's well-known URLs supply a value.
	 */
	private static String BASE_REG_URL;
	private static String BASE_API_URL;
	private static String BASE_AUTH_URL;
	private static String BASE_LIFESTREAM_API_URL;
	private static String BASE_LIFESTREAM_PHOTO_URL;
	private static String LIFESTREAM_BASE_PAGE_URL;
	private static String BASE_FACEBOOK_LOGIN_URL;
	private static String CLIENT2WEB_URL;
	private static String FACEBOOK_APP_ID;
	/**
	 * One base for every server the app calls, set by the "base_url" property; null keeps the
	 * compiled-in hosts.
	 */
	private static String sBaseUrl;

	/**
	 * One constant group per environment; setServer copies one whole group into the static fields
	 * above. The red registration base reuses the QH value.
	 */
	protected static final String PROD_REG_URL_BASE = "https://mobilereg.web.portal.example/rsp-websvc-3.0/reg/";
	protected static final String QA_REG_URL_BASE = "http://treg30.test.portal.example:8080/rsp-websvc-3.0/reg/";
	protected static final String QH_REG_URL_BASE = "http://devreg-dl01.tops.portal.example:8080/rsp-websvc-3.0/reg/";
	protected static final String RED_REG_URL_BASE = QH_REG_URL_BASE;

	protected static final String PROD_API_URL_BASE = "https://api.service.example/";
	protected static final String QA_API_URL_BASE = "http://api-qa.chat.example/";
	protected static final String QH_API_URL_BASE = "http://api-qh.chat.example/";
	protected static final String RED_API_URL_BASE = "http://api-red.chat.example/";

	protected static final String PROD_AUTH_URL = "https://api.service.example/";
	protected static final String QA_AUTH_URL = "https://authapi.qa.portal.example:8439/";
	protected static final String QH_AUTH_URL = "https://authapi.qh.portal.example/";
	protected static final String RED_AUTH_URL = "https://api-login.tred.portal.example/";

	protected static final String PROD_FACEBOOK_LOGIN_URL = "http://lifestream.portal.example/facebook/login";
	protected static final String QA_FACEBOOK_LOGIN_URL = "http://web-qa.lifestream.messenger.example/facebook/login";
	protected static final String QH_FACEBOOK_LOGIN_URL = "http://web-qh.lifestream.messenger.example/facebook/login";
	protected static final String RED_FACEBOOK_LOGIN_URL = "http://webred.lifestream.portal.example/facebook/login";

	protected static final String CLIENT2WEB_URL_PROD = "https://my.screenname.portal.example/_cqr/login/login.psp";
	protected static final String CLIENT2WEB_URL_QA = "http://my.screenname.qa.portal.example/_cqr/login/login.psp";
	protected static final String CLIENT2WEB_URL_QH = "http://my.screenname.qh.portal.example/_cqr/login/login.psp";
	protected static final String CLIENT2WEB_URL_DEV = "http://login.tred.portal.example/_cqr/login/login.psp";

	/**
	 * Environment names that setServer compares without regard to case. They are public and not
	 * final, so reassigning one changes what setServer matches.
	 */
	public static String SERVER_PROD = "prod";
	public static String SERVER_RED = "red";
	public static String SERVER_QH = "qh";
	public static String SERVER_QA = "qa";

	protected static final String PROD_FACEBOOK_APP_ID = "YOUR_PROD_FACEBOOK_APP_ID";
	protected static final String QA_FACEBOOK_APP_ID = "YOUR_QA_FACEBOOK_APP_ID";
	protected static final String QH_FACEBOOK_APP_ID = "YOUR_QH_FACEBOOK_APP_ID";
	protected static final String RED_FACEBOOK_APP_ID = "YOUR_RED_FACEBOOK_APP_ID";

	protected static final String LIFESTREAM_PROD_API_URL_BASE = "http://api.service.example/lifestream/";
	protected static final String LIFESTREAM_QA_API_URL_BASE = "http://api-qa.chat.example/lifestream/";
	protected static final String LIFESTREAM_QH_API_URL_BASE = "http://api-qh.chat.example/lifestream/";
	protected static final String LIFESTREAM_RED_API_URL_BASE = "http://api-red.chat.example/lifestream/";

	protected static final String LIFESTREAM_BASE_PHOTO_URL = "http://photos.lifestream.messenger.example/";
	protected static final String LIFESTREAM_BASE_PAGE_URL_PROD = "http://lifestream.portal.example/";
	protected static final String LIFESTREAM_BASE_PAGE_URL_QA = "http://web-qa.lifestream.portal.example/";
	protected static final String LIFESTREAM_BASE_PAGE_URL_QH = "http://web-qh.lifestream.messenger.example/";
	protected static final String LIFESTREAM_BASE_PAGE_URL_DEV = "http://webred.lifestream.messenger.example/";

	protected static final String LIFESTREAM_BASE_PHOTO_URL_QA = "http://photo-qa.lifestream.messenger.example/";
	protected static final String LIFESTREAM_BASE_PHOTO_URL_DEV = "http://lifestreamdev01.websys.portal.example:8888/";
	protected static final String LIFESTREAM_BASE_PHOTO_URL_QH = "http://photo-qh.lifestream.messenger.example/";

	/**
	 * Keys looked up in the well-known URLs JSON sent at session start; each getter below reads
	 * one key and falls back to the locally configured base.
	 */
	private static final String CHATLOG_API_BASE = "secureChatLog";

	private static final String WEB_API_BASE = "secureWebApiBase";

	private static final String LIFESTREAM_API_BASE = "secureLifestreamApiBase";

	private static final String LIFESTREAM_PHOTO_UPLOAD = "lifestreamPhotoUpload";

	private static final String LIFESTREAM_PHOTO_GET = "lifestreamPhotoGet";

	private static final String LIFESTREAM_USER = "lifestreamUser";

	private static final String LIFESTREAM_SETTINGS = "lifestreamSettings";

	/**
	 * Suffixes appended to LIFESTREAM_BASE_PAGE_URL when the server gives no user or settings URL.
	 */
	private static final String STREAM = "stream/";

	private static final String SETTINGS = "settings";

	private static final String LIFESTREAM_WEB_BASE = "lifestreamWebBase";

	/**
	 * Set on every successful session start, including a restored one, and read by the static URL
	 * getters; cleanup does not reset it.
	 */
	private static JSONObject sWellKnownUrls;
	
	/**
	 * Keys under which startWithSessionId persists the signed-on id and its invisible flag;
	 * onSessionEnding removes both.
	 */
	public static final String CURRENT_AIM_ID = "currentAimId";
	public static final String CURRENT_AIM_ID_IS_INVISIBLE = "currentAimIdIsInvisible";

	/**
	 * Milliseconds playDelayedSound waits before playing the incoming-message sound.
	 */
	public static final long PLAY_INCOMING_IM_SOUND_DELAY = 1500L;

	private AimNotificationManager mAimNotificationManager;
	private AIMPreferenceManager mAimPreferenceManager;
	private ConversationManager mConversationManager;
	private LifestreamManager mLifestreamManager;
	private EventManager mEventManager;
	private ServiceManager mServiceManager;
	private AuthenticationManager mAuthenticationManager;
	private BuddyListManager mBuddyListManager;
	/**
	 * Milliseconds between reconnect attempts while the session is not yet ready to resume.
	 */
	private int SOME_RECONNECT_DELAY = 1000;
	private String mLanguage = "";	
	private String mInitialUserState;
	private String mSessionId;
	private String mFetchURL;
	private String mSessionKey;
	/**
	 * Starts as an empty token; startSignedSession replaces it, and onSessionEnding clears its A
	 * value.
	 */
	private AuthToken mAuthToken = new AuthToken();
	private ConnectivityManager mConnectivityManager;
	private List<String> mAssertCapabilities;
	private List<String> mInterestedCapabilities;
	/**
	 * Stored and returned as given; a null value stays null.
	 */
	private Integer mFetchEventsDelayMillis;
	private boolean mInvisible;
	private IdentityManager mIdentityManager;
	private NotifyingAsyncQueryHandler mNotifyingAsyncQueryHandler;
	/**
	 * Raw JSON from the restore queries, written and cleared under the Session lock and consumed
	 * by restoreSessionBasedOnSavedSessionInfo.
	 */
	private String mRestoredBuddyListData;
	/**
	 * Set when each restore query has completed; the restore runs only once both are true, and
	 * both are reset before new queries and after a restore.
	 */
	private boolean mQueryBuddyListDataReady;
	private boolean mQueryUserDataReady;
	@SuppressWarnings("unused")
	private String mRestoredUserData;
	private boolean mUserNotifiedNotConnected = false;
	private User mUser;
	private FetchEventsManager mFetchEventsManager;
	private Context mContext;
	private NetworkInfo.State mConnectionState = NetworkInfo.State.UNKNOWN;
	
	/**
	 * Each constant carries a number from 0 to 1200 in steps of 100, in declaration order;
	 * getValue returns it.
	 */
	public enum State
	{
		Offline(0),
		WaitingForNet (100),
		Disconnected(200),
		Connecting (300),
		Authorizing (400),
		Challenging (500),
		Starting (600),
		Transferring (700),
		Fetching (800),
		Online (900),
		Reconnecting (1000),
		WillDisconnect(1100),
		Disconnecting (1200);

		private int value;

		private State(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}
	
	
	private State mState = State.Offline;
	private AIMLocationManager mAIMLocationManager;
	
	public void signon( )
	{
		
	}
	
	
	public void signoff( )
	{
		
	}


	public void handleStateChange ( State nextState, Map info )
	{
		
	}
	
	
	public State getState( )
	{
		return mState;
	}
	

	public void autoreconnect( )
	{
	
	}

	
	
	
	private static String CONNECTION_TYPE_UNKNOWN = "connection_type_unknown";
	private String mCurConnectionType = CONNECTION_TYPE_UNKNOWN;

	/**
	 * Only "sessionStarting" events are passed on, including the synthetic one that a restore
	 * dispatches.
	 */
	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>()
	{
		public boolean onEvent(SessionEvent event)
		{
			if (event.getType() == "sessionStarting")
			{
				onSessionStarting(event);
			}
			return false;
		}
	};

	/**
	 * Runs when the network is lost. It acts only if the fetch thread is still running: it marks
	 * the session disconnected and then interrupts the fetch.
	 */
	private void onNetworkDisconnected() {

		if(Globals.tracing(16)) Log.d("aim", "Session#onNetworkDisconnected() NO NETWORK");
		
		if ( mFetchEventsManager.isFetchThreadAlive() )
		{
			if(Globals.tracing(16)) Log.d("aim", "Session#onNetworkDisconnected() fetchthread is alive so interrupting it...");
			
			// setSessionState broadcasts on every call, so this check prevents a second
			// stateChanged event when the session is already disconnected.
			if ( ! isDisconnected() )
			{
				setSessionState( "disconnected" );
			}

			//this is required to break the fetch thread out of a read on the socket connection
			Runnable runnable = 
			new Runnable(){
			    public void run() {
			         mFetchEventsManager.interrupt();
			    }
			};
			
			// The interrupt is issued from a new thread, so the network listener returns without
			// waiting for it.
			Thread myThread = new Thread(runnable);
			myThread.start();
		}
	}
	
	/**
	 * Reacts to connectivity changes reported through the event manager, reading the current
	 * availability from Monitor.
	 */
	private EventListener<NetworkEvent> mNetworkEventListener = new EventListener<NetworkEvent>()
	{
		public boolean onEvent(NetworkEvent event)
		{
			if ( Monitor.getSharedInstance().isAvailable() )
			{
				// A regained network only matters when the session had dropped; an online or
				// offline session is left alone.
				if ( isReconnecting() )
				{
					reconnect();
				}
			}
			else
			{
				//allow this error state toast to be set

				mUserNotifiedNotConnected = false;
				onNetworkDisconnected();
			}

			return false;
		}
	};
	
	/**
	 * Replays a successful session start that onSessionStarting set aside while a database upgrade
	 * was running.
	 */
	private EventListener<DatabaseUpgradeCompleteEvent> mDatabaseUpgradeCompleteEventListener = new EventListener<DatabaseUpgradeCompleteEvent>()
	{
		public boolean onEvent(DatabaseUpgradeCompleteEvent event)
		{
			if ( mPendingSessionEvent != null )
			{
				try
				{
					handleSuccessfulSessionStart( mPendingSessionEvent );
					// Cleared only after a successful replay; if encoding fails, the event stays
					// pending and is tried again on the next upgrade-complete event.
					mPendingSessionEvent = null;
				}
				catch ( UnsupportedEncodingException e )
				{
					e.printStackTrace();
				}
			}
			return false;
		}
	};


	/**
	 * Requires Globals.sContext to be set. init must follow before any state change, because the
	 * event manager and the other managers are created there.
	 */
	public Session()
	{
		Monitor.getSharedInstance();

		SenderManager.getSharedInstance();

		// Assigned directly rather than through setSessionState, because mEventManager is still
		// null here and the broadcast would fail.
		mSessionState = "offline";
		mContext = Globals.sContext; 
		mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		HttpRequest.setUserAgent(UserAgentUtil.getUserAgent(mContext,getClientName() ));
		
		// Create a new AsyncQueryHandler instance
		mNotifyingAsyncQueryHandler = new NotifyingAsyncQueryHandler(Globals.sContext.getContentResolver(), this);
	}
	
	/**
	 * Copies one environment's URLs and app id into the static fields. For example, "QA" or "qa"
	 * selects the QA group; a name that matches nothing leaves every URL unchanged.
	 */
	public static void setServer(String srv)
	{
		if(srv.equalsIgnoreCase(SERVER_QH))
		{
			BASE_API_URL = QH_API_URL_BASE;
			BASE_REG_URL = QH_REG_URL_BASE;
			BASE_AUTH_URL = QH_AUTH_URL;
			BASE_LIFESTREAM_API_URL = LIFESTREAM_QH_API_URL_BASE;
			BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL_QH;
			LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_QH;
			BASE_FACEBOOK_LOGIN_URL = QH_FACEBOOK_LOGIN_URL;
			CLIENT2WEB_URL = CLIENT2WEB_URL_QH;
			FACEBOOK_APP_ID = QH_FACEBOOK_APP_ID;
		}
		else if(srv.equalsIgnoreCase(SERVER_RED))
		{
			BASE_API_URL = RED_API_URL_BASE;
			BASE_REG_URL = RED_REG_URL_BASE;
			BASE_AUTH_URL = RED_AUTH_URL;
			BASE_LIFESTREAM_API_URL = LIFESTREAM_RED_API_URL_BASE;
			BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL_DEV;
			LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_DEV;
			BASE_FACEBOOK_LOGIN_URL = RED_FACEBOOK_LOGIN_URL;
			CLIENT2WEB_URL = CLIENT2WEB_URL_DEV;
			FACEBOOK_APP_ID = RED_FACEBOOK_APP_ID;
		}
		else if(srv.equalsIgnoreCase(SERVER_PROD))
		{
			BASE_API_URL = PROD_API_URL_BASE;
			BASE_REG_URL = PROD_REG_URL_BASE;
			BASE_AUTH_URL = PROD_AUTH_URL;
			BASE_LIFESTREAM_API_URL = LIFESTREAM_PROD_API_URL_BASE;
			BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL;
			LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_PROD;
			BASE_FACEBOOK_LOGIN_URL = PROD_FACEBOOK_LOGIN_URL;
			CLIENT2WEB_URL = CLIENT2WEB_URL_PROD;
			FACEBOOK_APP_ID = PROD_FACEBOOK_APP_ID;
		}
		else if(srv.equalsIgnoreCase(SERVER_QA))
		{
			BASE_API_URL = QA_API_URL_BASE;
			BASE_REG_URL = QA_REG_URL_BASE;
			BASE_AUTH_URL = QA_AUTH_URL;
			BASE_LIFESTREAM_API_URL = LIFESTREAM_QA_API_URL_BASE;
			BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL_QA;
			LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_QA;
			BASE_FACEBOOK_LOGIN_URL = QA_FACEBOOK_LOGIN_URL;
			CLIENT2WEB_URL = CLIENT2WEB_URL_QA;
			FACEBOOK_APP_ID = QA_FACEBOOK_APP_ID;
		}
		
		Session.server = srv;
	}

	/**
	 * Points every base URL that setServer sets, and the chat log and photo store, at one server:
	 * base + "auth/clientLogin", base + "aim/startSession", base + "imlog/", base + "fss/store"...
	 */
	public static void setBaseUrl(String base)
	{
		// Adds a trailing slash once. For example, "srv" and "srv/" both give sBaseUrl "srv/",
		// BASE_REG_URL "srv/reg/" and LIFESTREAM_BASE_PAGE_URL "srv/web/". FACEBOOK_APP_ID is not
		// touched.
		sBaseUrl = base.endsWith("/") ? base : base + "/";
		BASE_API_URL = sBaseUrl;
		BASE_AUTH_URL = sBaseUrl;
		BASE_REG_URL = sBaseUrl + "reg/";
		BASE_LIFESTREAM_API_URL = sBaseUrl + "lifestream/";
		BASE_LIFESTREAM_PHOTO_URL = sBaseUrl + "lsphoto/";
		LIFESTREAM_BASE_PAGE_URL = sBaseUrl + "web/";
		BASE_FACEBOOK_LOGIN_URL = sBaseUrl + "facebook/login";
		CLIENT2WEB_URL = sBaseUrl + "client2web";
	}

	/** The base set by setBaseUrl, or null. */
	public static String getBaseUrl()
	{
		return sBaseUrl;
	}
	
	private int mSenderManagerTaskCounter;
	private int mRequestCounter;
	private String mSessionState;
	private Handler mHandler;
	private Handler mPlaySoundHandler;
	private Runnable mPlaySoundRunnable;


	/**
	 * Builds the managers and registers the listeners. It takes the handler and event manager from
	 * Globals, so those must exist first. Nothing guards a repeat call: a second call builds new
	 * managers and appends the capability strings again.
	 */
	public void init()
	{	
		mHandler = Globals.sHandler;
		mPlaySoundHandler = mHandler;

		// Plays the post-fetch sound through the conversation manager; playDelayedSound schedules
		// it and signOff cancels it.
		mPlaySoundRunnable = new Runnable()
		{
			public void run()
			{
				if(mConversationManager != null)
					mConversationManager.playSoundAimSoundPostFetchEvents();
			}
		};

		// Must be set before registerListeners below, which adds listeners to it.
		mEventManager = Globals.sEventManager;

		mIdentityManager = new IdentityManager();

		mAuthenticationManager = new AuthenticationManager();
		// Created before the listeners are registered because the network listener calls into it.
		mFetchEventsManager = new FetchEventsManager(this);
		mServiceManager = new ServiceManager();

		registerListeners();

		mBuddyListManager = new BuddyListManager(mHandler);
		mAimNotificationManager = new AimNotificationManager();
		mAimPreferenceManager = new AIMPreferenceManager();
		mConversationManager = new ConversationManager();

		mLifestreamManager = new LifestreamManager(mHandler);
		mLifestreamManager.init();

		// Keeps a list supplied earlier through setAssertCapabilities and appends to it.
		if(mAssertCapabilities == null)
			mAssertCapabilities = new ArrayList<String>();

		mAssertCapabilities.add("094601114C7F11D18222444553540000");
		mAssertCapabilities.add("5B1EBDCD899A40FFB695D4C0A9E2DEAD");
		mAssertCapabilities.add("0415DDD2CB091D88B0D639D1821FF88D");

		mAIMLocationManager = new AIMLocationManager();
	}

	/**
	 * Registers the three listeners; unregisterListeners removes the same three, and cleanup calls
	 * it.
	 */
	private void registerListeners()
	{
		mEventManager.addEventListener(mSessionEventListener);
	    mEventManager.addEventListener(mNetworkEventListener);
	    mEventManager.addEventListener(mDatabaseUpgradeCompleteEventListener);
	}

	private void unregisterListeners()
	{
		mEventManager.removeEventListener(mSessionEventListener);
	    mEventManager.removeEventListener(mNetworkEventListener);
	    mEventManager.removeEventListener(mDatabaseUpgradeCompleteEventListener);
	}


	/**
	 * Start task in flight; null when none is running, which is what isStartSessionExecuting
	 * reports.
	 */
	StartSession mCurrentStartSessionTask;

    /**
     * Either reuses the previous session or starts a fresh one. Reuse needs the background service
     * to be running and the current identity to report an available session. It then issues two
     * asynchronous queries and returns, and onQueryComplete continues the work. In every other
     * case a StartSession task runs.
     */
    void startSignedSession(AuthToken authToken,String sessionKey, boolean invisible) throws UnsupportedEncodingException
    {
    	if(Globals.tracing(Log.INFO)) Log.d("aim", "Session#startSignedSession()" + (invisible ? " INVISIBLE" : ""));

    	mAuthToken = authToken;
    	mSessionKey = sessionKey;
    	mInvisible = invisible;

    	// Stores the credentials first, because a later reconnect may pass them back to
    	// startSignedSession.
    	setSessionState( "starting" );

    	// "invisible" or the empty string; startWithSessionId compares against it, so it must not
    	// be null by then.
    	mInitialUserState = invisible ? "invisible":"";
    	

    	if(Globals.tracing(Log.INFO)) Log.i("aim", "Checking for BackgroundService.isStarted() = " + BackgroundService.isStarted());

    	if( mIdentityManager != null && BackgroundService.isStarted() )
        {
        	//the idea here is that we want to reuse the previous session, but restore our persisted buddy list data that got saved when we went offline
        	IdentityPreference currentIdentity = mIdentityManager.getCurrentIdentity();

        	if( currentIdentity != null && currentIdentity.isSessionAvailable() )
        	{
        		if(mNotifyingAsyncQueryHandler != null)
            	{
            		// Cleared so that a restore waits for both of the new query results, not for
            		// results left from an earlier run.
            		mQueryBuddyListDataReady = false;
            		mQueryUserDataReady = false;
            		
            		String loginAimId = currentIdentity.getScreenName();

    				// The screen name is trimmed, lowercased and has each single quote doubled
    				// before it is bound as the login_aim_id argument in both queries.
    				if (!StringUtil.isNullOrEmpty(loginAimId))
    					loginAimId = loginAimId.trim().toLowerCase().replaceAll("'", "''");

    				String[] selectionArgs = new String [] { loginAimId };

    				if( Globals.tracing(Log.INFO) )
    					Log.i("aim", "Session#startSignedSession() identity.isSessionAvailable() == true so reusing session for: " + loginAimId );
    				
    				mNotifyingAsyncQueryHandler.startQuery(BuddyListQuery._TOKEN, null, BuddyListContract.BuddyLists.CONTENT_URI,
    					    null,
    					    "login_aim_id=?",
    					    selectionArgs,
    					    null);

    				mNotifyingAsyncQueryHandler.startQuery(UserQuery._TOKEN, null, BuddyListContract.Users.CONTENT_URI,
    					    null,
    					    "login_aim_id=?",
    					    selectionArgs,
    					    null);

            		return; // because actual restoration of session will happen in onQueryComplete
            	}
        		else
        		{
        			if( Globals.tracing(Log.INFO) )
    					Log.w("aim", "Session#startSignedSession() mNotifyingAsyncQueryHandler IS NULL!!! So cannot reuse session. WTH..." );
        		}
        	}
        }

        if( Globals.tracing(Log.INFO) )
			Log.w("aim", "Session#startSignedSession() identity.isSessionAvailable() == false so not reusing session" );

    	//start a fresh session
    	mCurrentStartSessionTask = new StartSession(Globals.sContext.getEventsToFetch());
    	mCurrentStartSessionTask.execute();
    }

      
    /**
     * Flags the running start task as cancelled and forgets it, so isStartSessionExecuting turns
     * false at once.
     */
    public void cancelCurrentStartSessionTask()
    {
    	if( mCurrentStartSessionTask != null )
    	{
    		mCurrentStartSessionTask.setCancelled(true);
    		mCurrentStartSessionTask = null;
    	}
    }

	/**
	 * Successful start event held back while a database upgrade runs; the upgrade-complete
	 * listener replays it.
	 */
	private SessionEvent mPendingSessionEvent;

	/** 
	 * Starts (or resumes) the session with the given session id and begins fetching events
	 * @param aimSid the session id
	 *  @param fetchURL fetch URL
	 *  @param user login user
	 */
    private void startWithSessionId(String aimSid, String fetchURL, User user) throws UnsupportedEncodingException
    {
    	// user must be non-null, since its id is persisted below whether or not tracing is on.
    	if(Globals.tracing(Log.INFO)) Log.i("aim", "Session.startWithSessionId() aimSid: " + aimSid + " User: " + user.toString() + "\nfetchBaseUrl: " + fetchURL);

    	mFetchURL = fetchURL;

    	mSessionId = aimSid;

		mUser = user;

		// The state is set to online before the connected event is dispatched, so listeners of
		// that event already see isOnline as true.
		setSessionState("online");

        if ( Globals.sEventManager != null )
        {
        	Globals.sEventManager.dispatchEvent( new NetworkEvent( "connected" ) );
        }

        //remember the current user
        Globals.putPermState(CURRENT_AIM_ID, user.getAimId());
        Globals.putPermState(CURRENT_AIM_ID_IS_INVISIBLE, mInitialUserState.equals("invisible"));
        
		// Event fetching starts last, once the session id, URL and user are in place.
		mFetchEventsManager.fetchEvents( mFetchURL, mHandler );
    }

    /**
     * Reports true only when the chosen network exists and is connected. When the "wifi" flag in
     * the "wifi_only_pref" preferences is set, only the Wi-Fi network is checked, so a live mobile
     * connection then counts as not connected.
     */
    public boolean isConnected()
    {
        boolean connecting = false;
        
        MainApplication sContext = Globals.sContext;
        MainApplication applicationContext = Globals.sContext;
		SharedPreferences wifiPref = sContext.getSharedPreferences("wifi_only_pref",0);
		
		NetworkInfo ni;
		
		if(wifiPref.getBoolean("wifi", false))
        {
			ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        else
        {
        	ni = mConnectivityManager.getActiveNetworkInfo();
        }
		
        if (ni != null && ni.isConnected()) 
        	connecting = true;
        
      
        return connecting;
    }
    
    /**
     * Cleans up the current session
     */
    private void cleanup()
    {
    	// Resets the session to offline and has each manager release its state. Listeners are
    	// removed before the event manager itself is cleaned, and the restore buffers and flags
    	// are cleared, so a new startSignedSession begins from scratch.
    	if(Globals.tracing(16)) Log.d("aim", "Thread id: [" + Thread.currentThread().getId() + "] session reset");
    	
    	setSessionState( "offline" );
    	
    	// setSessionState above has already pushed the user once; this pushes the user again with
    	// its own state set to offline.
    	if( mUser != null )
    	{
    		mUser.setState( "offline" );
    		setMyInfo( mUser, null );
    	}
    	
    	mBuddyListManager.cleanup();
    	mConversationManager.cleanup();
    	mLifestreamManager.cleanup();
    	mAimNotificationManager.cleanup();
    	mAimPreferenceManager.cleanup();

    	if(TabHostActivity.get() != null)
    		TabHostActivity.get().cleanup();

    	mAuthenticationManager.cleanup();
    	mServiceManager.cleanup();
    	
    	// Done before mEventManager.cleanup so that the removals reach the same manager that holds
    	// these listeners.
    	unregisterListeners();
    	
    	mEventManager.cleanup();
    	mAIMLocationManager.cleanup();

		Globals.resetSession();
    	
		synchronized (this)
		{
			mRestoredBuddyListData = null;
			mRestoredUserData = null;
		}
		
		mQueryBuddyListDataReady = false;
		mQueryUserDataReady = false;
		
		if ( mIdentityManager != null )
		{
			mIdentityManager.cleanup();
		}
    }
    

	/**
	 * The state string is set in this class to "offline", "starting", "online", "disconnected",
	 * "rateLimited" or "authenticationFailed"; these predicates read it under the same lock as
	 * setSessionState.
	 */
	public synchronized boolean isSignedOn()
    {
		return mSessionState != null && ! mSessionState.equals("offline");
    }
	
	public synchronized boolean isOnline()
    {
		return mSessionState != null && mSessionState.equals("online");
	}
	
	public synchronized boolean isOffline()
    {
       return mSessionState != null && mSessionState.equals("offline");
    }
	
	public synchronized boolean isReconnecting()
	{
		return mSessionState != null && mSessionState.equals("disconnected") || mSessionState.equals("reconnecting");
	}


	public synchronized boolean isDisconnected()
	{
		return mSessionState != null && mSessionState.equals("disconnected");
	}


	/**
	 * True for online and for a dropped session that can still resume (disconnected or
	 * reconnecting); false for starting, offline and the failure states.
	 */
	public synchronized boolean isEstablished()
	{
		return mSessionState != null && (mSessionState.equals("online") || mSessionState.equals("disconnected") || mSessionState.equals("reconnecting"));
	}
      
    /**
     * Wraps the action name in an ActionInfo and runs a ReportAction task for it.
     */
    public void reportAction(String act)
    {
    	ActionInfo ai = new ActionInfo(act);
    	ReportAction ra = new ReportAction(ai);
    	ra.execute();
    }

	/**
	 * Clears the stored sign-in data and the credentials and stops the background service; signOff
	 * calls it before cleanup.
	 */
	private void onSessionEnding()
	{
		mIdentityManager.clearFacebookCookies();

		//this should happen anytime we're "signing out"
		Globals.removePermState(CURRENT_AIM_ID);
		Globals.removePermState(CURRENT_AIM_ID_IS_INVISIBLE);

		setSessionState( "offline" );

		mSessionKey = null;
		// Clears only the token's A value; the AuthToken object itself is kept.
		mAuthToken.setA(null);

		if( Globals.tracing() )
			Log.i("aim", "Session#onSessionEnding() calling BackgroundService.stopService()" );

		BackgroundService.stopService();
	}

    /**
     * Signs off and tears down the current session
     */
    public void signOff() throws UnsupportedEncodingException
    {
    	// Sends a server sign-off when possible, then ends the session locally; the local teardown
    	// happens even when no sign-off request is sent.
    	if( Globals.tracing(Log.INFO) ) Log.d("aim", "Session#signOff()");

    	//make sure on signoff that this is killed if it happens to still be around
    	Globals.putPermState("pending_complete_ftux_call_for_screen_name","");


    	// Drops any sound still queued by playDelayedSound, so it cannot play after sign-off.
    	if ( mPlaySoundHandler != null && mPlaySoundRunnable != null )
    	{
    		mPlaySoundHandler.removeCallbacks(mPlaySoundRunnable);
    	}

    	// The SignOff task must be built here, because onSessionEnding below sets mSessionKey to
    	// null. An empty session id or key skips the request.
    	if ( ( ! StringUtil.isNullOrEmpty( getSessionId() ) ) &&  ( ! StringUtil.isNullOrEmpty( mSessionKey ) ) )
    	{

            // Send a signoff
            SignOff signOffTask = new SignOff( getSessionId(), mSessionKey );
            signOffTask.execute();
    	}

    	onSessionEnding();

    	cleanup();
	}

	/**
	 * Maps the start result to a state. Status 200 proceeds, or is deferred during a database
	 * upgrade; 607 gives "rateLimited"; 400 and 401 give "authenticationFailed"; any other status
	 * gives "offline".
	 */
	private void onSessionStarting(SessionEvent event)
	{
		try
		{
			if( event.getStatusCode() == 200 )
			{
				if ( Globals.sDatabaseUpgradeInProgress )
				{
					if( Globals.tracing() )  Log.w("aim", "Session#onSessionStarting() DATABASE UPGRADE IN PROGRESS.");
					// Only the latest deferred event is kept; a second success during the same
					// upgrade replaces the first.
					mPendingSessionEvent = event;
				}
				else
				{
					handleSuccessfulSessionStart( event );
				}

			}
			else
			{
				if(event.getStatusCode() == 607) // looks like rate limiting
				{
					setSessionState( "rateLimited" );
				}
				else if(event.getStatusCode() == 401 || event.getStatusCode() == 400) // bad credentials
				{
					setSessionState( "authenticationFailed" );
				}
				else
				{
					setSessionState( "offline" );
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		
		// Runs for success, failure and exceptions alike, so isStartSessionExecuting reports false
		// once any result has arrived.
		mCurrentStartSessionTask = null;
	}

	/**
	 * Applies a successful start. It saves the server's well-known URLs for the static getters,
	 * resets the temporary state, starts the background service, goes online, and then loads the
	 * host preferences.
	 */
	private void handleSuccessfulSessionStart( SessionEvent event ) throws UnsupportedEncodingException
	{
		// A null value here sends every URL getter back to its local fallback.
		sWellKnownUrls = event.getWellKnownUrls();
		Globals.resetTempStates();


		if( Globals.tracing()) Log.i("aim", "Session#handleSuccessfulSessionStart() calling BackgroundService.startService()" );
		
		BackgroundService.startService();

		startWithSessionId(event.getAimSid(), event.getFetchBaseUrl(), event.getUser() );
		
		// Reached through Globals.getSession() rather than this, so it uses whichever session
		// Globals holds.
		AIMPreferenceManager preferenceManager = Globals.getSession().getPreferenceManager();
		preferenceManager.getHostPreferences();
	}
	

	/**
	 * Returns the next request number; the first call returns 1. The increment is not synchronized
	 * and wraps to a negative value after Integer.MAX_VALUE.
	 */
	public int storeRequest()
    {
    	return ++mRequestCounter;
    }

    /**
     * Same scheme as storeRequest with its own counter: 1, 2, 3 and so on.
     */
    public int senderManagerTaskCounter()
	{
		return ++mSenderManagerTaskCounter;
	}
    
	/**
	 * Cleared by the network listener on each loss of connectivity; its readers are outside this
	 * class.
	 */
	public void setmUserNotifiedNotConnected(boolean mUserNotifiedNotConnected)
	{
		this.mUserNotifiedNotConnected = mUserNotifiedNotConnected;
	}


	public boolean getmUserNotifiedNotConnected() {
		return mUserNotifiedNotConnected;
	}
    
	/** This gets called anytime we transition from offline to online
	 */
	public void reconnect()
	{
		try
		{
			// Without a connected network nothing happens and no retry is scheduled; the next
			// network event calls this again.
			NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
	        if ( ni != null && ni.isConnected() )
	        {
	        	if( Globals.tracing(16) ) Log.d("aim", "Session#reconnect() tid: [" + Thread.currentThread().getId() + "] trying to reconnect");
	        	
	            // Resumes only when the session is disconnected and the old fetch thread has
	            // ended. Otherwise the else branch below tries again after SOME_RECONNECT_DELAY
	            // (1000 ms), and keeps doing so while the network stays up.
	            if ( isDisconnected() && ! mFetchEventsManager.isFetchThreadAlive() )
	            {
	            	if( Globals.tracing(16) ) Log.d("aim", "Session#reconnect() tid: [" + Thread.currentThread().getId() + "] BroadcastReceiver.onReceive: got network connection");
	            	

					/**
    		    	 * We look to see if we can restore the session
    		    	 */

    		    	if ( mIdentityManager != null )
    		    	{
    		    		IdentityPreference currentIdentity = mIdentityManager.getCurrentIdentity();

    		    		if ( currentIdentity != null && currentIdentity.isSessionAvailable() )
    		    		{
    		    			if( Globals.tracing(16) ) Log.i("aim", "Session#reconnect() Do not need to call startSignedSession, just continue the last one.");
    						
    		    			setSessionState( "starting" );

    		    			String sessionId;

    		    			// The session id saved with the identity is preferred, and the
    		    			// in-memory id is used only when that is empty; the fetch URL below
    		    			// follows the same rule.
    		    			if( StringUtil.isNullOrEmpty(currentIdentity.getAIMSessionId()) )
    		    				sessionId = mSessionId;
    		    			else
    		    				sessionId = currentIdentity.getAIMSessionId();

    		    			String fetchBaseUrl;

    		    			if ( ! StringUtil.isNullOrEmpty(currentIdentity.getFetchBaseUrl()) )
    		    			{
    		    				fetchBaseUrl = currentIdentity.getFetchBaseUrl();
    		    			}
    		    			else
    		    			{
    		    				fetchBaseUrl = mFetchURL;
    		    			}

    		    			// After a restart mUser can be null; getMyInfo rebuilds it from the
    		    			// identity's stored JSON, and it stays null if none is stored.
    		    			if ( mUser == null )
    		    			{
    		    				if( Globals.tracing(16) ) Log.d("aim", "Session#reconnect() mUser was null in reconnect logic.");

    		    				mUser = getMyInfo();

    		    				if( Globals.tracing(16) ) 
	    		    			{
	    		    				if ( mUser != null )
		    		    			{
	    		    					Log.d("aim", "Session#reconnect() mUser is now:"+ mUser.toString());
		    		    			}
	    		    			}
    		    			}

    		        			// Attention! this is important, do check if id and url are from the previous session.
    		        			startWithSessionId(sessionId, fetchBaseUrl, mUser);
    		    		}
    		    		else
    		    		{
    		    			if( Globals.tracing(16) ) Log.w("aim", "Session#reconnect() Need to create a new session, this shouldn't happen very often.");

    		    			// With no resumable session, this signs in again with the stored
    		    			// token, key and invisible flag.
    		    			getAuthenticationManager().startSignedSession(mAuthToken,mSessionKey,mInvisible);
    		    		}
    		    	}
	            }
	            else
	            {
	            	// Built on the calling thread, so the retry runs on that thread's looper.
	            	Handler handler = new Handler();
		            handler.postDelayed(new Runnable(){
						@Override
						public void run() {
							reconnect();
						}
		            }, SOME_RECONNECT_DELAY);
	            }
	        }
		}
		catch (Exception e)
		{
			Log.e("aim", "Session#reconnect() exception: " + e.getLocalizedMessage());
		}
    }

    
	public String getSessionKey()
	{
		return mSessionKey;
	}

	
	public AuthToken getAuthToken()
	{
		return mAuthToken;
	}

	
	/**
	 * Loads the user from the current identity on first use; returns null if the identity has no
	 * stored info or the stored JSON does not parse.
	 */
	public User getUser()
	{
		if(mUser == null)
			updateUserFromCurrentIdentity();

		return mUser;
	}

	
	/**
	 * Stores the key as given; nothing here computes a hash, although the method declares
	 * NoSuchAlgorithmException.
	 */
	public void setSessionKey(String aSessionKey) throws NoSuchAlgorithmException
	{
		mSessionKey = aSessionKey;
	}

	
	public ConnectivityManager getConnectivityManager()
	{
		return mConnectivityManager;
	}
	
	
	public Integer getFetchEventsDelayMillis()
	{
		return mFetchEventsDelayMillis;
	}
	
	
	public void setFetchEventsDelayMillis(Integer fetchEventsDelayMillis)
	{
		mFetchEventsDelayMillis = fetchEventsDelayMillis;
	}

	
	public List<String> getAssertCapabilities()
	{
		return mAssertCapabilities;
	}
	
	
	public void setAssertCapabilities(List<String> assertCapabilities)
	{
		mAssertCapabilities = assertCapabilities;
	}

	
	public List<String> getInterestedCapabilities()
	{
		return mInterestedCapabilities;
	}
	
	
	public void setInterestedCapabilities(List<String> interestedCapabilities)
	{
		mInterestedCapabilities = interestedCapabilities;
	}
	
	public String getClientName()
	{
		return Globals.sContext.getClientName();
	}
	
	
	public String getInitialUserState()
	{
		return mInitialUserState;
	}

	public String getLanguage() {
		return mLanguage;
	}
	
	public synchronized String getSessionState()
	{
		return mSessionState;
	}

	
	/**
	 * Writes the state under the lock used by the is* predicates, then broadcasts. Any state other
	 * than "online" also re-sends the current user through setMyInfo, so the UI gets a user update
	 * together with the state change.
	 */
	public void setSessionState(String state)
	{
		if( Globals.tracing(16) ) Log.d("aim", "Thread id: [" + Thread.currentThread().getId() + "] session state: [" + state+"]");

		synchronized (this)
		{
			mSessionState = state;
		}

		if(mUser != null)
		{
			// Reads mSessionState outside the lock, so a concurrent call may have changed it in
			// between.
			if(!mSessionState.equals("online"))
			{
				this.setMyInfo(mUser,null);
			}
		}

		/**
		 * We always want to broadcast new session states to our UI
		 */
		mEventManager.dispatchEventOnUiThread(new SessionEvent("stateChanged"));
	}

	
	public String getSessionId()
	{
		return mSessionId;
	}

	
	/**
	 * Replaces the current user and broadcasts "myInfoUpdateResult" on the UI thread. A null user
	 * is stored and broadcast too; only the buddy icon update is skipped for it.
	 */
	public void setMyInfo(User myNewInfo, JSONObject eventData)
	{


		if( Globals.tracing(Integer.MIN_VALUE) )
		{
			if(myNewInfo != null)
			{
				Log.d("aim", "setMyInfo:" + myNewInfo.toString());
				Log.d("aim", "Session.java: setMyInfo(User myNewInfo): " + myNewInfo.getAimId() + " is in "+ myNewInfo.getState() +" state");
			}

			else
			{
				Log.d("aim", "setMyInfo: null");
			}
			
			if(eventData != null)
			{
				Log.d("aim", "setMyInfo eventData:" + eventData.toString());
			}
			else
			{
				Log.d("aim", "setMyInfo eventData: null");
			}
		}



		mUser = myNewInfo;
		
		if ( mUser != null )
		{
			mIdentityManager.updateBuddyIcon(mUser);
		}

		UserEvent uevent = new UserEvent("myInfoUpdateResult",mUser,eventData);
		mEventManager.dispatchEventOnUiThread(uevent);
	}

	
	public User getMyInfo()
	{
		if(mUser == null)
			updateUserFromCurrentIdentity();

		return mUser;
	}

	/**
	 * Parses the identity's stored info JSON into mUser. Parse and IO errors are printed, and
	 * mUser is left as it was.
	 */
	private void updateUserFromCurrentIdentity() {
		IdentityPreference currentIdentity = mIdentityManager.getCurrentIdentity();
		if(currentIdentity != null && !StringUtil.isNullOrEmpty(currentIdentity.getMyInfo()))
		{
			try
			{
				JSONObject myinfoObj = AIMUtils.convertJSONObject(new JSONObject(currentIdentity.getMyInfo()));
				
				if ( myinfoObj != null )
				{
					mUser = new User(myinfoObj);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
		}
	}

	
	public EventManager getEventManager()
	{
		return mEventManager;
	}

	
	public AuthenticationManager getAuthenticationManager()
	{
		return mAuthenticationManager;
	}

	
	public void setAuthenticationManager(AuthenticationManager authenticationManager)
	{
		mAuthenticationManager = authenticationManager;
	}

	
	public void setInitialUserState(String initialUserState)
	{
		mInitialUserState = initialUserState;
	}

	
	public IdentityManager getIdentityManager()
	{
		return mIdentityManager;
	}

	
	public void setIdentityManager(IdentityManager identityManager)
	{
		mIdentityManager = identityManager;
	}

	
	public ServiceManager getServiceManager()
	{
		return mServiceManager;
	}
	
	
	public static String getFacebookLoginUrl()
	{
		return BASE_FACEBOOK_LOGIN_URL;
	}
	
	
	public static String getFacebookAppId()
	{
		return FACEBOOK_APP_ID;
	}
	
	public static String getDevID()
	{
		return Globals.sContext.getDevID();
	}

	public static String getRegDevID()
	{
		return Globals.sContext.getRegDevID();
	}
	
	
	/**
	 * The server's secureWebApiBase entry wins when well-known URLs are present; optString falls
	 * back to BASE_API_URL when the key is missing.
	 */
	@SuppressWarnings("deprecation")
	public static String getBaseApiUrl()
	{
		return sWellKnownUrls != null ? sWellKnownUrls.optString(WEB_API_BASE,BASE_API_URL) : BASE_API_URL;
	}

	
	@SuppressWarnings("deprecation")
	public static String getBaseChatApiUrl()
	{
		// Fallback chain: the server entry, then sBaseUrl + "imlog/", then CHATLOG_DEF_API. For
		// example, setBaseUrl("srv") with no server entry gives "srv/imlog/".
		String chatLog = sBaseUrl != null ? sBaseUrl + "imlog/" : CHATLOG_DEF_API;
		return sWellKnownUrls != null ? sWellKnownUrls.optString(CHATLOG_API_BASE,chatLog) : chatLog;
	}


	public static String getBaseRegUrl()
	{
		return BASE_REG_URL;
	}


	public static String getBaseAuthUrl()
	{
		return BASE_AUTH_URL;
	}


	public static String getClient2WebUrl()
	{
		return CLIENT2WEB_URL;
	}


	@SuppressWarnings("deprecation")
	public static String getBaseLifestreamPhotoUploadUrl()
	{
		return sWellKnownUrls != null ? sWellKnownUrls.optString(LIFESTREAM_PHOTO_UPLOAD,BASE_LIFESTREAM_PHOTO_URL) : BASE_LIFESTREAM_PHOTO_URL;
	}
	
	
	@SuppressWarnings("deprecation")
	public static String getBaseLifestreamPhotoGetUrl()
	{
		// setBaseUrl has no effect here: with no server entry the fixed photo URL is returned.
		if(sWellKnownUrls != null) // insurance here because well knownurls can be null somehow
		{
			String freds = sWellKnownUrls.optString(LIFESTREAM_PHOTO_GET,null);

			if(freds == null)
				freds = "http://o.cdn.example/lifestream/photo";

			return freds;
		}
		else
		{
			return "http://o.cdn.example/lifestream/photo"; // this is the most likely answer...so hardcode this
		}
	}


	@SuppressWarnings("deprecation")
	public static String getBaseLifestreamApiUrl()
	{
		return sWellKnownUrls != null ? sWellKnownUrls.optString(LIFESTREAM_API_BASE,BASE_LIFESTREAM_API_URL) : BASE_LIFESTREAM_API_URL;
	}


	@SuppressWarnings("deprecation")
	public static String getBaseLifestreamUserUrl()
	{
		// Without a server entry, setBaseUrl("srv") yields "srv/web/stream/".
		return sWellKnownUrls != null ? sWellKnownUrls.optString(LIFESTREAM_USER,LIFESTREAM_BASE_PAGE_URL + STREAM) : LIFESTREAM_BASE_PAGE_URL + STREAM;
	}


	@SuppressWarnings("deprecation")
	public static String getBaseLifestreamSettingsUrl()
	{
		// Without a server entry, setBaseUrl("srv") yields "srv/web/settings".
		return sWellKnownUrls != null ? sWellKnownUrls.optString(LIFESTREAM_SETTINGS,LIFESTREAM_BASE_PAGE_URL + SETTINGS) : LIFESTREAM_BASE_PAGE_URL + SETTINGS;
	}


	//don't use this if you don't have to
	@SuppressWarnings("deprecation")
	public static String getBaseLifestreamUrl()
	{
		return sWellKnownUrls != null ? sWellKnownUrls.optString(LIFESTREAM_WEB_BASE,LIFESTREAM_BASE_PAGE_URL) : LIFESTREAM_BASE_PAGE_URL;
	}
    
    public Handler getHandler()
    {
    	return mHandler;
    }

    /**
     * Debounces the incoming-message sound: each call cancels the pending play and schedules a new
     * one, so a burst of calls plays once, 1500 ms after the last call. Nothing happens before
     * init has set up the handler.
     */
    public void playDelayedSound()
    {
    	if ( mPlaySoundHandler != null && mPlaySoundRunnable != null  )
    	{
    		mPlaySoundHandler.removeCallbacks(mPlaySoundRunnable);
    		mPlaySoundHandler.postDelayed(mPlaySoundRunnable, PLAY_INCOMING_IM_SOUND_DELAY);
    	}
    }
    
	public ConversationManager getConversationManager() {
		return mConversationManager;
	}

	public AimNotificationManager getNotificationManager() {
		return mAimNotificationManager;
	}

	public LifestreamManager getLifestreamManager() {
		return mLifestreamManager;
	}
	
	public AIMPreferenceManager getPreferenceManager() {
		return mAimPreferenceManager;
	}
	
	public BuddyListManager getBuddyListManager()
	{
		return mBuddyListManager;
	}

	public FetchEventsManager getFetchEventsManager()
	{
		return mFetchEventsManager;
	}
	
	/**
	 * Each call creates a new instance; nothing is cached.
	 */
	public HelpActivity getHelpActvitiy()
	{
		return new HelpActivity();
	}
	
	public NavigationController getNavigationController(Context context)
	{
		return new NavigationController(context);
	}
	
	public AIMLocationManager getAIMLocationManager()
	{
		return mAIMLocationManager;
	}
	
	/**
	 * Query tokens that onQueryComplete uses to tell the two restore queries apart.
	 */
	private interface BuddyListQuery {
		int _TOKEN = 0x1;
	}
	
	private interface UserQuery {
		int _TOKEN = 0x2;
	}


	/**
	 * Completes one restore query. Whichever of the two queries finishes second triggers the
	 * restore, so the result order does not matter. An unknown token only has its cursor closed.
	 */
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		switch (token)
		{
			case BuddyListQuery._TOKEN:
				// The flag is set before the handler runs, so it counts as ready even when the
				// cursor was null or empty.
				mQueryBuddyListDataReady = true;
				onBuddyListQueryComplete( cursor,cookie );

				if ( mQueryBuddyListDataReady && mQueryUserDataReady )
				{
					restoreSessionBasedOnSavedSessionInfo();
				}
				break;

			case UserQuery._TOKEN:
				mQueryUserDataReady = true;
				onUserQueryComplete( cursor,cookie );

				if ( mQueryBuddyListDataReady && mQueryUserDataReady )
				{
					restoreSessionBasedOnSavedSessionInfo();
				}
				break;

			default:
				if( cursor != null )
					cursor.close();
				break;
		}
	}

	/**
	 * Keeps the buddy_list_data of the last row that has a non-empty value; no match leaves
	 * mRestoredBuddyListData unchanged.
	 */
	private void onBuddyListQueryComplete( Cursor cursor, Object cookie )
	{
		if( mNotifyingAsyncQueryHandler == null || mEventManager == null || cursor == null )
		{
			return;
		}

		if ( ! cursor.moveToFirst() )
		{
			cursor.close();
			return;
		}

		// Assumes the column is present; the provider's buddy list table is expected to contain
		// it.
		int buddyListDataColumn = cursor.getColumnIndex("buddy_list_data");

		do
		{
			String buddylistData = cursor.getString(buddyListDataColumn);

			if( ! StringUtil.isNullOrEmpty(buddylistData) )
			{
				synchronized (this)
				{
					mRestoredBuddyListData = buddylistData;
				}
			}

		} while ( cursor.moveToNext() );

		cursor.close();
	}

	/**
	 * Same scan as onBuddyListQueryComplete over user_data, keeping the last non-empty value in
	 * mRestoredUserData.
	 */
	private void onUserQueryComplete( Cursor cursor, Object cookie )
	{
		if( mNotifyingAsyncQueryHandler == null || mEventManager == null || cursor == null )
		{
			return;
		}

		if ( ! cursor.moveToFirst() )
		{
			cursor.close();
			return;
		}

		int userDataColumn = cursor.getColumnIndex("user_data");

		do
		{
			String userData = cursor.getString(userDataColumn);

			if ( ! StringUtil.isNullOrEmpty(userData) )
			{
				synchronized (this)
				{
					mRestoredUserData = userData;
				}
			}

		} while ( cursor.moveToNext() );


		cursor.close();
	}

	/**
	 * Restores the previous session without contacting the server. With no saved buddy list data,
	 * no current identity or no event manager, it starts a fresh session instead.
	 */
	private void restoreSessionBasedOnSavedSessionInfo()
	{
		try
		{
			IdentityPreference currentIdentity = null;

			if ( mIdentityManager != null )
			{
				currentIdentity = mIdentityManager.getCurrentIdentity();
			}

			if( Globals.tracing() )
				Log.i("aim", "Session#restoreSessionBasedOnSavedSessionInfo() identity=" + (currentIdentity == null ? "null" : currentIdentity.getLabel() ) );

			if ( mRestoredBuddyListData == null || currentIdentity == null || mEventManager == null )
			{
				if( Globals.tracing() )
					Log.w("aim", "Session#restoreSessionBasedOnSavedSessionInfo() we DO NOT have a persisted buddylist, so cannot restore session... so starting a new one.");

				mCurrentStartSessionTask = new StartSession(Globals.sContext.getEventsToFetch());
		    	mCurrentStartSessionTask.execute();
				return;
			}

			if( Globals.tracing() )
				Log.i("aim", "Session#restoreSessionBasedOnSavedSessionInfo() we have a persisted buddylist, we can try to restore the session..." );
			
			final IdentityPreference preference = currentIdentity;

			// The JSON parsing and event building run on a separate thread; each event is then
			// dispatched on the UI thread.
			Thread newThread = new Thread()
			{
				@Override
				public void run()
				{
					try
					{
						// A synthetic successful start built from the identity's stored session
						// id, fetch URL, user info and well-known URLs; the session listener
						// handles it like a server response, which takes the session online.
						SessionEvent sessionEvent = new SessionEvent("sessionStarting", 200,"Ok.",1);

						sessionEvent.setFetchBaseUrl(preference.getFetchBaseUrl());
						sessionEvent.setAimSid(preference.getAIMSessionId());

						JSONObject myinfoObj = AIMUtils.convertJSONObject(new JSONObject(preference.getMyInfo()));
						sessionEvent.setUser(new User(myinfoObj));
						sessionEvent.setMyInfo( myinfoObj );

						JSONObject wellknownurlsObj = AIMUtils.convertJSONObject(new JSONObject(preference.getWellKnownUrls()));

						sessionEvent.setWellKnownUrls(wellknownurlsObj);
						mEventManager.dispatchEventOnUiThread(sessionEvent);

						synchronized (this)
						{
							if ( mRestoredBuddyListData != null )
							{
								BuddyList buddyList;

								JSONObject blobj = AIMUtils.convertJSONObject(new JSONObject( mRestoredBuddyListData ));
								// Uses getMyInfo, which may still hold the previous user if the
								// start event above has not yet been handled on the UI thread.
								buddyList = new BuddyList( getMyInfo(), blobj );

								BuddyListEvent buddyListEvent = new BuddyListEvent("buddyListReceived", null, null, buddyList, 200, "OK", 0, null);
								mEventManager.dispatchEventOnUiThread(buddyListEvent);
							}
						}


						synchronized (this)
						{
							if ( mRestoredUserData != null )
							{
								JSONObject userObj = AIMUtils.convertJSONObject(new JSONObject(mRestoredUserData));
								User buddy = null;
								buddy = new User(userObj);
						    	UserEvent uevent = new UserEvent("buddyPresenceUpdated",buddy, 200, "OK", 0, userObj );

								mEventManager.dispatchEventOnUiThread(uevent);
							}
						}

					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
					finally
					{
						// Runs after both success and failure, so a partly finished restore does
						// not leave data behind for the next one.
						synchronized (this)
						{
							mRestoredBuddyListData = null;
							mRestoredUserData = null;
						}

						mQueryBuddyListDataReady = false;
						mQueryUserDataReady = false;
					}

				}
			};

			newThread.start();
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}

	/**
	 * True from the moment a StartSession task is created until onSessionStarting or
	 * cancelCurrentStartSessionTask clears it.
	 */
	public boolean isStartSessionExecuting()
	{
		return mCurrentStartSessionTask != null;
	}

}
