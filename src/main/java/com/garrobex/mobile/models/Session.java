/*
 * Holds the client's single service session: which server's base URLs are active, a string sign-on
 * state, the signed-in user, the session id and key, and the helper managers that init creates.
 * startSignedSession stores the credentials, moves the state to "starting" and runs a StartSession
 * task. A "sessionStarting" SessionEvent delivered through the EventManager reaches
 * mSessionEventListener and then onSessionStarting, which on HTTP 200 records server-supplied URLs
 * and calls startWithSessionId to go "online" and start the event fetch loop. A connectivity
 * BroadcastReceiver registered in the constructor resumes or interrupts fetching as the network
 * comes and goes. setServer must run before the static URL getters are used, and init must run
 * before anything that dispatches events, since setSessionState, setMyInfo and cleanup use the
 * managers without null checks.
 */
package com.garrobex.mobile.models;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.R;
import com.garrobex.mobile.data.ActionInfo;
import com.garrobex.mobile.data.AuthToken;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.NetworkEvent;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.transactions.ReportAction;
import com.garrobex.mobile.transactions.SignOff;
import com.garrobex.mobile.transactions.StartSession;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONObject;

/**
 * States used below are plain strings: this class assigns "offline", "starting", "online",
 * "rateLimited" and "authenticationFailed", and compares against "disconnected" and "reconnecting"
 * without assigning them itself.
 */
public class Session {
	
	// IMPORTANT: Update Session.setServer() when modifying the following:
	private static String BASE_API_URL;
	/**
	 * These static bases stay null until setServer picks a server set, and a name setServer does
	 * not recognise leaves them unchanged.
	 */
	private static String BASE_REG_URL;
	private static String BASE_AUTH_URL;
	private static String BASE_LIFESTREAM_API_URL;
	private static String BASE_LIFESTREAM_PHOTO_URL;
	private static String BASE_FACEBOOK_LOGIN_URL;
	private static String LIFESTREAM_BASE_PAGE_URL;
	private static String CLIENT2WEB_URL;

	/**
	 * Names accepted by setServer, which compares them ignoring case, so "QA" selects the same set
	 * as "qa".
	 */
	public static String SERVER_PROD = "prod";
	public static String SERVER_RED = "red";
	public static String SERVER_QH = "qh";
	public static String SERVER_QA = "qa";
	
	/**
	 * Last name passed to setServer, recorded even when it matched none of the four sets.
	 */
	public static String server;

    protected final static String PROD_API_URL_BASE = "http://api.prod.example/";
    
    protected final static String LIFESTREAM_PROD_API_URL_BASE = "http://streamapi.prod.example/";

    protected static final String RED_API_URL_BASE = "http://api.red.example/";

    protected static final String RED_REG_URL_BASE = "http://reg.dev.example:8080/rsp-websvc-3.0/reg/";

    protected static final String QH_API_URL_BASE = "http://api.qh.example/";

    protected static final String QH_REG_URL_BASE = "http://reg.dev.example:8080/rsp-websvc-3.0/reg/";

    protected static final String LIFESTREAM_QH_API_URL_BASE = "http://api.qh.example/";

    protected static final String LIFESTREAM_RED_API_URL_BASE = "http://streamapi.red.example:8000/";
		
    protected static final String QA_API_URL_BASE = "http://api.qa.example/";

    protected static final String QA_REG_URL_BASE = "http://reg.qa.example:8080/rsp-websvc-3.0/reg/";
    
    protected static final String LIFESTREAM_QA_API_URL_BASE = "http://api.qa.example/";

    protected static final String LIFESTREAM_BASE_PHOTO_URL_DEV = "http://photos.dev.example:8888/";
	
    protected static final String LIFESTREAM_BASE_PHOTO_URL_QA = "http://photos.qa.example/";
    
    protected static final String LIFESTREAM_BASE_PHOTO_URL_QH = "http://photos.qh.example/";

    protected static final String LIFESTREAM_BASE_PHOTO_URL = "http://photos.prod.example/";
    
    protected final static String PROD_REG_URL_BASE = "https://reg.prod.example/rsp-websvc-3.0/reg/";
    
    public static final String CURRENT_AIM_ID = "currentAimId";
   
    public static final String CURRENT_AIM_ID_IS_INVISIBLE = "currentAimIdIsInvisible";
    
    protected static final String PROD_AUTH_URL = "https://auth.prod.example/";
    
    protected static final String RED_AUTH_URL = "https://auth.red.example/";
    
    protected static final String QA_AUTH_URL = "https://auth.qa.example:8439/";

    protected static final String QH_AUTH_URL = "https://auth.qh.example/";
    
    protected static final String PROD_FACEBOOK_LOGIN_URL = "http://web.prod.example/facebook/login";
    
    protected static final String RED_FACEBOOK_LOGIN_URL = "http://web2.red.example/facebook/login";
    
    protected static final String QH_FACEBOOK_LOGIN_URL = "http://web.qh.example/facebook/login";
    
    protected static final String QA_FACEBOOK_LOGIN_URL = "http://web2.qa.example/facebook/login";

    protected static final String LIFESTREAM_BASE_PAGE_URL_PROD = "http://web.prod.example/";
	
    protected static final String LIFESTREAM_BASE_PAGE_URL_DEV = "http://web.red.example/";
	
    protected static final String LIFESTREAM_BASE_PAGE_URL_QA = "http://web.qa.example/";
    
    protected static final String LIFESTREAM_BASE_PAGE_URL_QH = "http://web.qh.example/";
    
    protected static final String CLIENT2WEB_URL_PROD = "http://login.prod.example/_cqr/login/login.psp";

    protected static final String CLIENT2WEB_URL_DEV = "http://login.dev.example/_cqr/login/login.psp";
    
    protected static final String CLIENT2WEB_URL_QA = "http://login.qa.example/_cqr/login/login.psp";

    protected static final String CLIENT2WEB_URL_QH = "http://login.qh.example/_cqr/login/login.psp";
    
    /**
     * Server-supplied URL overrides, stored only from a successful session start and never reset
     * by this class; once set, the getters below prefer its entries and fall back to the setServer
     * defaults only for missing keys.
     */
    private static JSONObject sWellKnownUrls;
    
    // Well known URLs tagging
    private final static String WEB_API_BASE = "webApiBase";
    /**
     * Keys looked up in sWellKnownUrls, each paired with one getter further down.
     */
    private final static String LIFESTREAM_API_BASE = "lifestreamApiBase";
    private final static String LIFESTREAM_PHOTO_UPLOAD = "lifestreamPhotoUpload";
    private final static String LIFESTREAM_USER = "lifestreamUser";
    private final static String LIFESTREAM_SETTINGS = "lifestreamSettings";
    private final static String LIFESTREAM_WEB_BASE = "lifestreamWebBase";
    
	// Webpages
	private final static String STREAM = "stream/";
	/**
	 * Suffixes appended to LIFESTREAM_BASE_PAGE_URL: STREAM ends in a slash so further paths can
	 * follow, while SETTINGS does not.
	 */
	private final static String SETTINGS = "settings";
       
        /**
         * Copies one of four fixed URL sets into the static bases, so every later getter reflects
         * the chosen server. The qh and qa sets reuse their API base as the lifestream API base,
         * while red and prod use separate ones. A null name throws NullPointerException from
         * equalsIgnoreCase before anything changes.
         */
        public static void setServer(String srv) {
        	if (srv.equalsIgnoreCase(SERVER_QH)) {
                BASE_API_URL = QH_API_URL_BASE;
                BASE_REG_URL = QH_REG_URL_BASE;
                BASE_AUTH_URL = QH_AUTH_URL;
                BASE_LIFESTREAM_API_URL = QH_API_URL_BASE;
                BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL_QH;
                LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_QH;
                BASE_FACEBOOK_LOGIN_URL=QH_FACEBOOK_LOGIN_URL;
                CLIENT2WEB_URL = CLIENT2WEB_URL_QH;
        	}
        	else if (srv.equalsIgnoreCase(SERVER_RED)) {
                BASE_API_URL = RED_API_URL_BASE;
                BASE_REG_URL = RED_REG_URL_BASE;
                BASE_AUTH_URL = RED_AUTH_URL;
                BASE_LIFESTREAM_API_URL = LIFESTREAM_RED_API_URL_BASE;
                BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL_DEV;
                LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_DEV;
                BASE_FACEBOOK_LOGIN_URL=RED_FACEBOOK_LOGIN_URL;
                CLIENT2WEB_URL = CLIENT2WEB_URL_DEV;
        	}
        	else if (srv.equalsIgnoreCase(SERVER_PROD)) {
                BASE_API_URL = PROD_API_URL_BASE;
                BASE_REG_URL = PROD_REG_URL_BASE;
                BASE_AUTH_URL = PROD_AUTH_URL;
                BASE_LIFESTREAM_API_URL = LIFESTREAM_PROD_API_URL_BASE;
                BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL;
                LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_PROD;
                BASE_FACEBOOK_LOGIN_URL=PROD_FACEBOOK_LOGIN_URL;
                CLIENT2WEB_URL = CLIENT2WEB_URL_PROD;
        	}
        	else if (srv.equalsIgnoreCase(SERVER_QA)) {
        		BASE_API_URL = QA_API_URL_BASE;
        		BASE_REG_URL=QA_REG_URL_BASE;
        		BASE_AUTH_URL=QA_AUTH_URL;
        		BASE_LIFESTREAM_API_URL = QA_API_URL_BASE;
        		BASE_LIFESTREAM_PHOTO_URL = LIFESTREAM_BASE_PHOTO_URL_QA;
        		LIFESTREAM_BASE_PAGE_URL = LIFESTREAM_BASE_PAGE_URL_QA;
                BASE_FACEBOOK_LOGIN_URL=QA_FACEBOOK_LOGIN_URL;
                CLIENT2WEB_URL = CLIENT2WEB_URL_QA;
        	}
               // Reached for every name, so server can hold a value that selected no URLs.
               server=srv;
      }


    /**
     * Fetched once in the constructor and shared by isConnected, reconnect and the indicator
     * methods.
     */
    private ConnectivityManager mConnectivityManager;
    
	private String mSessionId;
	private User mUser;
	private String mSessionKey;
	private String mSessionState;
	/**
	 * Counter behind storeRequest, starting at 0 so the first value handed out is 1.
	 */
	private int mRequestCounter;
	private ImagePool mImagePool;
	/**
	 * Fetch loop URL, set when the session goes online and replaced by setFetchURL only with
	 * non-empty values; the receiver reuses it to resume fetching.
	 */
	private String mFetchURL;

	private Handler mHandler;
	private EventManager mEventManager;
	/**
	 * how long to delay before each events fetch
	 */
	private Integer mFetchEventsDelayMillis;
	
	private List<String> mAssertCapabilities;
	private List<String> mInterestedCapabilities;
	private String mLanguage = "";
	/**
	 * Either "invisible" or "" after startSignedSession; startWithSessionId persists whether it
	 * equals "invisible".
	 */
	private String mInitialUserState;
	private AuthToken mAuthToken = new AuthToken();
	private FetchEventsManager mFetchEventsManager;
	private IdentityManager mIdentityManager;
	private AuthenticationManager mAuthenticationManager;
	private ServiceManager mServiceManager;
	private Context mContext;
	private boolean mInvisible;
	/**
	 * Last StartSession created by start(); package-visible so code in the same package can reach
	 * it.
	 */
	StartSession mCurrentStartSessionTask;
	private AccountManager mAccountManager;

	/**
	 * Requires Globals.sContext to be set already, because it reads the system connectivity
	 * service from it. The receiver is registered here, before init, so network broadcasts can
	 * arrive while mEventManager is still null; the private updateNetworkStatusIndicator guards
	 * for that.
	 */
	public Session() {
		// Set before the receiver is registered so an early broadcast sees isSignedOn() as false.
		mSessionState = "offline";
		mContext = Globals.sContext;
	 	mConnectivityManager = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	 	
	 	HttpRequest.setUserAgent(Utils.getUserAgent(mContext));
        networkChangeReceiver();
	}
	
	/**
	 * new Handler() binds to the calling thread's Looper, so the delayed reconnects and the fetch
	 * loop's handler run on that thread; call this from a thread that has one. The listener is
	 * registered last because it needs the EventManager just built.
	 */
	public void init() {
		mHandler = new Handler();
		mEventManager = new EventManager(mHandler);
		mImagePool = new ImagePool();
		mIdentityManager = new IdentityManager();
		mAuthenticationManager=new AuthenticationManager();
		mFetchEventsManager=new FetchEventsManager();
		mServiceManager = new ServiceManager();
		mAccountManager = new AccountManager();
		registerListeners();
	}

	/**
	 * Paired with unregisterListeners, which cleanup calls before the EventManager is cleaned up.
	 */
	private void registerListeners() {
		mEventManager.addEventListener(mSessionEventListener);
	}

	private void unregisterListeners() {
		mEventManager.removeEventListener(mSessionEventListener);
	}

	/**
	 * The receiver stays registered for the life of the context, since this class never
	 * unregisters it.
	 */
	private void networkChangeReceiver() {
		if ((Globals.sTrace & 0x10) != 0) {
			Log.d("libLifestream", "Thread id: [" + Thread.currentThread().getId() + "] networkChangeReceiver activated");
		}
        mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }
	
	/**
	 * A null active network, such as when no network exists, is reported as "disconnected".
	 */
	public void updateNetworkStatusIndicator() {
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo(); 
		updateNetworkStatusIndicator(ni);
	}
	
	/**
	 * Does nothing until init has created mEventManager, which covers broadcasts received between
	 * construction and init.
	 */
	private void updateNetworkStatusIndicator(NetworkInfo ni) {
		if (mEventManager != null) {
			if (ni != null && ni.isConnected()) { 
				mEventManager.dispatchEvent(new NetworkEvent("connected"));
			} else {
				mEventManager.dispatchEvent(new NetworkEvent("disconnected"));
			} 
		}
	}

	/**
	 * Starts a visible session; same as passing false for isInvisible.
	 */
	public void startSignedSession(AuthToken token, String sessionKey) throws UnsupportedEncodingException
	{
		startSignedSession(token, sessionKey, false);
	}

	/**
	 * Key, token and visibility are kept in fields so reconnect can replay this call with the same
	 * values. The state becomes "starting" before the task runs, and onSessionStarting checks for
	 * that state before it uses the response.
	 */
	public void startSignedSession(AuthToken token, String sessionKey, boolean isInvisible) throws UnsupportedEncodingException {

		mSessionKey = sessionKey;
		mAuthToken = token;

		if ((Globals.sTrace & 4) != 0) {
			Log.d("libLifestream", "startSignedSession:  session key: " + sessionKey + " auth token: " + token);
		}
		
		mInvisible = isInvisible;
		
		setSessionState("starting");
		
		mInitialUserState = isInvisible ? "invisible" :"";
		start();  
	}

	/**
	 * Each call makes a new task and overwrites the reference, so cancelCurrentStartSessionTask
	 * only reaches the latest one; the event list comes from Globals.sContext.
	 */
	private void start() throws UnsupportedEncodingException {
		mCurrentStartSessionTask = new StartSession(Globals.sContext.getEventsToFetch());
		mCurrentStartSessionTask.execute();
	}
	
	/**
	 * Safe to call before any start: with no task stored it does nothing.
	 */
	public void cancelCurrentStartSessionTask()
	{
		if (mCurrentStartSessionTask != null)
			mCurrentStartSessionTask.cancel();
	}
	
	/**
	 * Shared by a successful start and by the receiver's resume path, which passes back the stored
	 * id, URL and user. The state becomes "online" before fetching begins, and user must be
	 * non-null because its aim id is persisted.
	 */
	private void startWithSessionId(String aimSid, String fetchBaseUrl, User user) throws UnsupportedEncodingException {
		
		mFetchURL=fetchBaseUrl;
		mSessionId = aimSid;
		mUser = user;
        setSessionState("online");
        
        // Save data
		Globals.putPermState(CURRENT_AIM_ID, user.getAimId());
		// Persists true only when the initial state is exactly "invisible"; onSessionEnding
		// removes both keys again.
		Globals.putPermState(CURRENT_AIM_ID_IS_INVISIBLE, mInitialUserState.equals("invisible"));
        
        mFetchEventsManager.fetchEvents(mFetchURL, mHandler);
	}
	
	/**
	 * False when there is no active network as well as when one exists but is not connected.
	 */
	public boolean isConnected() {
		boolean connected = false;
		NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo(); 
		if (ni != null && ni.isConnected()) {
			connected = true;
		}
		return connected;		
	}
	
	/**
	 * Order matters: setSessionState("offline") dispatches while the listener is still registered
	 * and marks the user "unknown", then the user is set to "offline" and pushed again, so
	 * listeners end with "offline". Listeners are removed before mEventManager.cleanup and
	 * Globals.resetSession runs last. It needs init to have run, because the image pool and most
	 * managers are used without null checks.
	 */
	public void cleanup() {
		if ((Globals.sTrace & 0x10) != 0) {
			Log.d("libLifestream", "Thread id: [" + Thread.currentThread().getId() + "] session reset");
		}
		setSessionState("offline");
		if(mUser!=null)
		{
			mUser.setState("offline");
			setMyInfo(mUser);
		}
		if(mIdentityManager!=null)
		{
			mIdentityManager.cleanup();
		}
		Globals.cleanupSession2();
		mImagePool.cleanup();
		mAuthenticationManager.cleanup();
		mServiceManager.cleanup();
    	unregisterListeners();
    	mEventManager.cleanup();
    	Globals.resetSession();
	}
	
	/**
	 * True for every state other than "offline", including "starting", "rateLimited" and
	 * "authenticationFailed".
	 */
	synchronized public boolean isSignedOn() {
		return 
			(mSessionState != null && !mSessionState.equals("offline")) ? true : false;
	}

	synchronized public boolean isOnline() {
		return 
			(mSessionState != null && mSessionState.equals("online")) ? true : false;
	}


	synchronized public boolean isOffline() {
		return 
			(mSessionState != null && mSessionState.equals("offline")) ? true : false;
	}

	/**
	 * True for "disconnected" or "reconnecting", the two states in which the indicator methods
	 * show the bar without checking the network.
	 */
	synchronized public boolean isReconnecting() {
		return 
			(mSessionState != null && mSessionState.equals("disconnected")) ||
			 mSessionState.equals("reconnecting") ? true : false;
	}

	/**
	 * Counts a session as established once it has gone online, including while disconnected or
	 * reconnecting; "starting" does not count.
	 */
	synchronized public boolean isEstablished() {
		return 
			(mSessionState != null && 
					(mSessionState.equals("online")       || 
					 mSessionState.equals("disconnected") || 
					 mSessionState.equals("reconnecting") )) 
					 ? true : false;
	}

	
    /**
     * Fire-and-forget: the task is run and its result is not read here.
     */
    public void reportAction(String act) {
    	ReportAction action=new ReportAction(new ActionInfo(act));
        action.execute();		
	}

    /**
     * Removes the persisted keys written by startWithSessionId, drops the session key, calls
     * setA(null) on the stored token and stops the service that onSessionStarting started.
     */
    private void onSessionEnding() {
    	clearUserCookies();
    	Globals.removePermState(CURRENT_AIM_ID);
    	Globals.removePermState(CURRENT_AIM_ID_IS_INVISIBLE);
    	setSessionState("offline");
    	mSessionKey = null;
    	mAuthToken.setA(null);
    	BackgroundService.stopService();
    }
    
	/**
	 * The SignOff task is built before onSessionEnding nulls mSessionKey, so it still carries the
	 * current key; swapping these lines would send null.
	 */
	public void signOff() throws UnsupportedEncodingException {
    	SignOff signOffTask = new SignOff(getSessionId(), mSessionKey);
    	signOffTask.execute();
    	onSessionEnding();
    	cleanup();
    }

	/**
	 * The first branch compares the current state with "starting" and, when they differ, signs off
	 * instead of using the response. For the rest, 200 brings the session online, 607 maps to
	 * "rateLimited", 401 or 400 map to "authenticationFailed" and any other code to "offline".
	 * Exceptions are printed and swallowed so the listener never throws.
	 */
	private void onSessionStarting( SessionEvent event) {
		try {
			if ( getSessionState() != "starting") {
				signOff();
			} else if (event.getStatusCode() == HttpURLConnection.HTTP_OK) {
				
				// Stored before startWithSessionId so URL getters used while the session comes up
				// already see the server's overrides.
				sWellKnownUrls = event.getWellKnownUrls();
				
				Globals.resetTempStates();
				BackgroundService.startService();
				startWithSessionId(event.getAimSid(), event.getFetchBaseUrl(), event.getUser());
				((Session2Base)Globals.getSession2()).getPreferenceManagerBase().getHostPreferences();
			} else if(event.getStatusCode() == 607) {
				setSessionState("rateLimited");
			} else if(event.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED || event.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST) {
				setSessionState("authenticationFailed");
			} else {
				setSessionState("offline");
			}
		} catch ( Exception e ) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Handles session events from mEventManager. Every setSessionState call dispatches
	 * "stateChanged", so each move into "disconnected" with a known user schedules one reconnect
	 * attempt on mHandler.
	 */
	private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>() {
		// Delay in milliseconds before a reconnect attempt, 30000 ms being 30 seconds.
		private static final int RECONNECT_DELAY = 30000;

		@Override
		public boolean onEvent(SessionEvent event) {
			if (event.getType() == "sessionStarting") {
				onSessionStarting( event);
			} else if (event.getType() == "stateChanged") {
				if (mUser != null && mSessionState.equals("disconnected")) {
                    mHandler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							reconnect();
						}					
					}, RECONNECT_DELAY);
				}
			}
			
			return false;
		}
	};
	
    /**
     * Pre-increment, so successive calls return 1, 2, 3 and so on; after Integer.MAX_VALUE the int
     * wraps to negative values.
     */
    public int storeRequest() {
		return ++mRequestCounter;
    }

    /**
     * Reads the NetworkInfo extra and refreshes the indicator events. On connect it resumes the
     * fetch loop only when signed on and in "reconnecting", reusing the stored id, URL and user
     * rather than starting a new session. On loss it interrupts the fetch loop unless already
     * reconnecting. The outer catch logs any failure, including missing extras.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
			NetworkInfo ni = (NetworkInfo)intent.getExtras().get("networkInfo"); // ConnectivityManager.EXTRA_NETWORK_INFO
			updateNetworkStatusIndicator(ni);
			if (ni.isConnected()) {
				if ((Globals.sTrace & 0x10) != 0) {
					Log.d("libLifestream", "Thread id: [" + Thread.currentThread().getId() + "] BroadcastReceiver.onReceive: got network connection");
				}
				if (isSignedOn()) {
					/* try reconnect if we're signed on */
					try {
						if (mSessionState.equals("reconnecting")) {
							startWithSessionId(mSessionId, mFetchURL, mUser);
						}
					} catch (Exception e) {
						Log.e("libLifestream", "networkChangeReceiver failed " + e.getMessage());
					}
				}
			} else {
				if ((Globals.sTrace & 0x10) != 0) {
					Log.d("libLifestream", "Thread id: [" + Thread.currentThread().getId() + "] BroadcastReceiver.onReceive: lost network connection");
				}
				if (isSignedOn()) {
					if (!isReconnecting()) {
						/*
						 * Interrupt the event fetch loop
						 */
						mFetchEventsManager.interrupt();
					}
				}
			}
        } catch (Exception ex) {
            Log.e("libLifestream", "Session.BroadcastReceiver.onReceive: " + ex);
        }
    }

};
	
    /**
     * Replays startSignedSession with the stored token, key and visibility when the active network
     * is connected, which starts a fresh session rather than resuming the old one; exceptions are
     * printed and swallowed.
     */
    public void reconnect() {
        try {
        	NetworkInfo ni = mConnectivityManager.getActiveNetworkInfo();
        	if (ni.isConnected()) {
				if ((Globals.sTrace & 0x10) != 0) {
        		Log.d("libLifestream", "Thread id: [" + Thread.currentThread().getId() + "] trying to reconnect");
				}
        		startSignedSession(mAuthToken, mSessionKey, mInvisible);
        	}
        } catch (Exception e) {
            e.printStackTrace();
        }
      }

	public String getSessionKey() {
		return mSessionKey;
	}

	public AuthToken getAuthToken() {
		return mAuthToken;
	}
	
	public User getUser()
	{
		return mUser;
	}

    public String getClientVersion() {
        return Utils.getClientVersion(Globals.sContext);
    }

    
	/**
	 * Only assigns the key; the declared NoSuchAlgorithmException is never thrown by this body.
	 */
	public void setSessionKey(String sessionKey) throws NoSuchAlgorithmException {
		mSessionKey = sessionKey;
	}
	
	public ConnectivityManager getConnectivityManager() {
		return mConnectivityManager;
	}
	
    public Integer getFetchEventsDelayMillis() {
		return mFetchEventsDelayMillis;
	}

	public void setFetchEventsDelayMillis(Integer fetchEventsDelayMillis) {
		this.mFetchEventsDelayMillis = fetchEventsDelayMillis;
	}
	
	public List<String> getAssertCapabilities() {
		return mAssertCapabilities;
	}

	public void setAssertCapabilities(List<String> assertCapabilities) {
		this.mAssertCapabilities = assertCapabilities;
	}

	public List<String> getInterestedCapabilities() {
		return mInterestedCapabilities;
	}

	public void setInterestedCapabilities(List<String> interestedCapabilities) {
		this.mInterestedCapabilities = interestedCapabilities;
	}
	
	public String getClientName() {
		return Globals.sContext.getClientName();
	}
	
	public String getInitialUserState() {
		return mInitialUserState;
	}
	
	public String getLanguage() {
		return mLanguage;
	}
	
	synchronized public String getSessionState() {
		return mSessionState;
	}

	/**
	 * Needs init first, because the stateChanged event is always dispatched through mEventManager.
	 * After any state other than "online" a known user is marked "unknown" and pushed through
	 * setMyInfo; for example, moving to "starting" while a previous user is still held produces a
	 * myInfoUpdateResult event with state "unknown".
	 */
	public void setSessionState(String state)  {
		if ((Globals.sTrace & 0x10) != 0) {
			Log.d("libLifestream", "Thread id: [" + Thread.currentThread().getId() + "] session state: [" + state + "]");
		}
		synchronized (mSessionState) {
			mSessionState = state;
		}
		mEventManager.dispatchEventOnUiThread(new SessionEvent("stateChanged"));
		
		User mUser = getUser();
		if (mUser != null && !mSessionState.equals("online")) {
			mUser.setState("unknown");
			setMyInfo(mUser);
		}
	}

	/**
	 * Null or empty URLs are ignored, so the previous fetch URL stays in use.
	 */
	public void setFetchURL(String newURL)
	{
		if(!StringUtils.isNullOrEmpty(newURL))
			mFetchURL=newURL;
	}
	
	/**
	 * Parses a decimal string of milliseconds, for example "1500" becomes 1500; empty input is
	 * ignored and non-numeric text throws NumberFormatException.
	 */
	public void setFetchTime(String newFetchTime)
	{
		if(!StringUtils.isNullOrEmpty(newFetchTime))
			mFetchEventsDelayMillis= Integer.valueOf(newFetchTime);
	}
	public String getSessionId() {
		return mSessionId;
	}
	
	/**
	 * Replaces the stored user, drops its cached image URL and refreshes its buddy icon, then
	 * always dispatches "myInfoUpdateResult" on the UI thread, even when the new user is null.
	 */
	public void setMyInfo (User myNewInfo) {
		
		if ((Globals.sTrace & 0x80000000) != 0) {
			Log.d("libLifestream", "Session.java: setMyInfo(User myNewInfo): " + myNewInfo.getAimId() + " is in " + myNewInfo.getState() + " state"); 
		}

		mUser = myNewInfo;
		
		if(mUser != null) {
			String aimId = mUser.getAimId();
			mImagePool.invalidateImageUrl(aimId);
			mIdentityManager.updateBuddyIcon(mUser);
		}
		UserEvent event = new UserEvent("myInfoUpdateResult", mUser);
		mEventManager.dispatchEventOnUiThread(event);
	}
	
	public User getMyInfo() {
				return mUser;
			}

	public ImagePool getImagePool() {
		return mImagePool;
	}
	
	public EventManager getEventManager() {
		return mEventManager;
	}
	
	public AuthenticationManager getAuthenticationManager() {
		return mAuthenticationManager;
	}

	public void setAuthenticationManager(AuthenticationManager authenticationManager) {
		mAuthenticationManager = authenticationManager;
	}

	public void setInitialUserState(String initialUserState) {
		mInitialUserState = initialUserState;
	}

	public IdentityManager getIdentityManager() {
		return mIdentityManager;
	}

	public void setIdentityManager(IdentityManager identityManager) {
		this.mIdentityManager = identityManager;
	}

	public ServiceManager getServiceManager()
	{
		return mServiceManager;
	}


	/**
	 * Unlike the API getters this one has no well-known override and returns null until setServer
	 * selects a set.
	 */
	public static String getFacebookLoginUrl()
	{
		return BASE_FACEBOOK_LOGIN_URL;
	}


	static public String getDevID() {
		return Globals.sContext.getDevID();
	}

	static public String getRegDevID() {
		return Globals.sContext.getRegDevID();
	}

	/**
	 * Returns true only when not reconnecting and the active network is connected; while
	 * reconnecting it shows the bar and returns false without checking the network.
	 */
	public boolean updateNetworkStatusIndicator(Activity activity) {
		boolean enabled = false;
		if (isReconnecting()) {
			showNetworkStatusBar(activity);
		} else {
			NetworkInfo ni = getConnectivityManager().getActiveNetworkInfo();
			enabled = updateNetworkStatusIndicator(activity, ni);
		}
		
		return enabled;
	}
	
	/**
	 * Same decision as the Activity version, applied to the views under view.
	 */
	public boolean updateNetworkStatusIndicator(View view) {
	    boolean enabled = false;
		if (isReconnecting()) {
		    showNetworkStatusBar(view);
		} else {
	        NetworkInfo ni = getConnectivityManager().getActiveNetworkInfo();
			enabled = updateNetworkStatusIndicator(view, ni);
		}
		
		return enabled;
	}
	
	/**
	 * Shows the bar and reports false when there is no active network or it is not connected.
	 */
	private boolean updateNetworkStatusIndicator(Activity activity, NetworkInfo ni) {
		boolean enabled;
		if (ni != null && ni.isConnected()) {
			hideNetworkStatusBar(activity);
			enabled = true;
		} else {
			showNetworkStatusBar(activity);
			enabled = false;
		}
		return enabled;
	}

	private boolean updateNetworkStatusIndicator(View view, NetworkInfo ni) {
		boolean enabled;
		if (ni != null && ni.isConnected()) {
		    hideNetworkStatusBar(view);
			enabled = true;
		} else {
		    showNetworkStatusBar(view);
			enabled = false;
		}
		return enabled;
	}
	
	/**
	 * Does nothing when activity is null or has no no_network view. The text is chosen by device
	 * connectivity: connected means the session is catching up, so "reconnecting" is shown,
	 * otherwise "no_network".
	 */
	public void showNetworkStatusBar(Activity activity) {
    	
    	if ((Globals.sTrace & 8) != 0) {
			Log.d("libLifestream", "updateNetworkStatusIndicator: Disconnected");
		}

		if (activity != null) {
			TextView t = (TextView) activity.findViewById(R.id.no_network);
			if (t != null) {
				int resid = R.string.no_network;
				if (isConnected()) {
					resid = R.string.reconnecting;
				}
				t.setText(resid);
				t.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
	 */
	public void hideNetworkStatusBar(Activity activity) {
    	
    	if ((Globals.sTrace & 8) != 0) {
			Log.d("libLifestream", "updateNetworkStatusIndicator: Connected");
		}

		if (Globals.sContext != null && activity != null) {
			TextView t = (TextView)activity.findViewById(R.id.no_network);
			if (t != null) {
				t.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Mirrors the Activity version but searches under the given view.
	 */
	public void showNetworkStatusBar(View view) {

		if ((Globals.sTrace & 8) != 0) {
			Log.d("libLifestream", "updateNetworkStatusIndicator: Disconnected");
		}

		if (view != null) {
			TextView t = (TextView) view.findViewById(R.id.no_network);
			if (t != null) {
				int resid = R.string.no_network;
				if (isConnected()) {
					resid = R.string.reconnecting;
				}
				t.setText(resid);
				t.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Mirrors the Activity version, searching under the given view.
	 */
	public void hideNetworkStatusBar(View view) {

		if ((Globals.sTrace & 8) != 0) {
			Log.d("libLifestream", "updateNetworkStatusIndicator: Connected");
		}

		if (Globals.sContext != null) {
			TextView t = (TextView) view.findViewById(R.id.no_network);
			if (t != null) {
				t.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Uses the server's webApiBase entry when well-known URLs were received, otherwise the base
	 * picked by setServer.
	 */
	public static String getBaseApiUrl() { 
		String result = BASE_API_URL; 
		if ( sWellKnownUrls != null) {
			result = sWellKnownUrls.optString(WEB_API_BASE, BASE_API_URL);
		}
		return result;
	}
    /**
     * The registration, auth and client-to-web bases below have no well-known override and come
     * straight from setServer.
     */
    public static String getBaseRegUrl() { 
        return BASE_REG_URL; 
    }
	
    public static String getBaseAuthUrl() { 
        return BASE_AUTH_URL; 
    }
    
    public static String getClient2WebUrl() {
    	return CLIENT2WEB_URL;
    }
    
	/**
	 * Prefers the lifestreamPhotoUpload entry, falling back to the setServer photo base.
	 */
	public static String getBaseLifestreamPhotoUploadUrl() { 
		String result = BASE_LIFESTREAM_PHOTO_URL; 
		if ( sWellKnownUrls != null) {
			result = sWellKnownUrls.optString(LIFESTREAM_PHOTO_UPLOAD, BASE_LIFESTREAM_PHOTO_URL);
		}
		return result;
	}

	/**
	 * Prefers the lifestreamApiBase entry, falling back to the setServer lifestream API base.
	 */
	public static String getBaseLifestreamApiUrl() { 
		String result = BASE_LIFESTREAM_API_URL; 
		if ( sWellKnownUrls != null) {
			result = sWellKnownUrls.optString(LIFESTREAM_API_BASE, BASE_LIFESTREAM_API_URL);
		}
		return result;
	}


	/*
	 * Web pages
	 */
	public static String getBaseLifestreamUserUrl() { 
		// The default is the page base plus "stream/"; if the base is B, the result is B +
		// "stream/" unless a lifestreamUser entry exists.
		String result = LIFESTREAM_BASE_PAGE_URL + STREAM; 
		if ( sWellKnownUrls != null) {
			result = sWellKnownUrls.optString(LIFESTREAM_USER, LIFESTREAM_BASE_PAGE_URL + STREAM);
		}
		return result;
	}

	public static String getBaseLifestreamSettingsUrl() { 
		// Default is the page base plus "settings" with no trailing slash, unless a
		// lifestreamSettings entry exists.
		String result = LIFESTREAM_BASE_PAGE_URL + SETTINGS; 
		if ( sWellKnownUrls != null) {
			result = sWellKnownUrls.optString(LIFESTREAM_SETTINGS, LIFESTREAM_BASE_PAGE_URL + SETTINGS);
		}
		return result;
	}

	/**
	 * Prefers the lifestreamWebBase entry over the bare page base.
	 */
	public static String getBaseLifestreamUrl() { 
		String result = LIFESTREAM_BASE_PAGE_URL; 
		if ( sWellKnownUrls != null) {
			result = sWellKnownUrls.optString(LIFESTREAM_WEB_BASE, LIFESTREAM_BASE_PAGE_URL);
		}
		return result;
	}
	
	/**
	 * Null until init creates it on the calling thread.
	 */
	public Handler getHandler() {
		return mHandler;
	}

	public AccountManager getAccountManager() {
		return mAccountManager;
	}
	/**
	 * Goes through Globals.getSession() rather than this instance's mIdentityManager, so it acts
	 * on whichever session Globals currently holds.
	 */
	public void clearUserCookies() {
		Globals.getSession().getIdentityManager().clearFacebookCookies();
	}
};
