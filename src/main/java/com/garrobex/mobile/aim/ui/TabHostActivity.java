package com.garrobex.mobile.aim.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.events.ConversationEvent;
import com.garrobex.mobile.aim.events.FtuxEvent;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.AuthenticationManager;
import com.garrobex.mobile.aim.models.BuddyListManager;
import com.garrobex.mobile.aim.models.ConversationManager;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.IdentityManager;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.LifestreamManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.aim.ui.events.UnreadEvent;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Hosts the Chats and Friends tabs in a ViewPager with a TabLayout. It routes menus to the
 * selected tab, reacts to session, user and network events, and handles sign-in and settings
 * results.
 */
public class TabHostActivity extends MetricsActionBarActivity {

	/**
	 * Used both as a temp-state key and as an intent extra key for the tab to show.
	 */
	final public static String BS_CURRENT_TAB = "aol.client.CURRENT_TAB";
	final public static int FROM_PREFEFENCES_SIGNOUT_REQUEST = 1000;
	final public static int FROM_PREFEFENCES_FONT_SIZE_CHANGED = 1001;
	public static final int IMAGE_GALLERY_ACTIVITY = 10;
	public static final int IMAGE_CAMERA_ACTIVITY = 11;
	final public static int INVITE_GUEST_ACTIVITY = 3;
	final private static int FROM_PREFEFENCES_ACTIVITY = 999;
	final public static int FROM_POST_STATUS_ACTIVITY = 1010;
	final public static int FROM_LIFESTREAM_VIEW_ACTIVITY = 1011;

	public static final int CHAT_TAB_INDEX = 0;
	public static final int FRIENDS_TAB_INDEX = 1;
	protected List<IdentityPreference> mAllIdentities;

	private final static String CURRENT_TAB_TO_SAVE = "current_tab";

	protected static int INITIAL_TAB_INDEX = CHAT_TAB_INDEX;
	public int SELECTED_TAB;
	protected static final int NUM_TABS = 2;

	/**
	 * Guard for init; see the note there.
	 */
	private boolean mInitialized = false;

	protected EventListener<UserEvent> mUserEventListener;
	protected EventListener<NetworkEvent> mNetworkEventListener;
	private EventListener<FtuxEvent> mFtuxEventListener;
	private EventListener<LifestreamEvent> mLifestreamEventListener;
	protected EventListener<UnreadEvent> mUnreadEventListener;
	protected EventListener<SessionEvent> mSessionEventListener;

	private ChatTab mChatTab;
	private FriendsTab mFriendsTab;

	protected NavigationController mNavigationController;

	protected IdentityManager mIdentityManager;
	private AuthenticationManager mAuthenticationManager;
	private EventManager mEventManager;
	private Session mSession;
	private BuddyListManager mBuddyListManager;
	private LifestreamManager mLifestreamManager;
	private ConversationManager mConversationManager;

	private ImageView imgPresenceIndicator;

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	/**
	 * Guard for finishTabs, separate from mInitialized.
	 */
	private boolean mFinishTabsCalled = false;

	private static TabHostActivity mTabHostActivity;

	protected static final String SIGNING_IN_STATE = "aol.client.signingIn";
	protected boolean mSigningIn;
	private Bundle mSavedInstanceState;

	private int mOfflineImCount = 0;
	private String mScreenName;
	private boolean mPerformSignOn;
	private int mRequestCode;
	private int totalUnreadCount;
	private Handler mSignoutHandler;
	private Runnable mSignoutHandlerRunnable;
	private Toolbar mToolbar;

	SharedPreferences sharedpreferences;

	@Override
	protected void onNewIntent(Intent intent) {
		if (Globals.tracing()) {
			Log.d("aim", "Tabhostactivity.onNewIntent()");
		}
		if (intent.getExtras() != null) {
			checkIfNotificationIntent(intent);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mNavigationController = Globals.getSession().getNavigationController(this);

		mTabHostActivity = this;

		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mIdentityManager = mSession.getIdentityManager();
		mAuthenticationManager = mSession.getAuthenticationManager();
		mBuddyListManager = mSession.getBuddyListManager();
		mSignoutHandler = (mSession != null) ? mSession.getHandler() : new Handler();
		// Builds the runnable that setSignoutHandler posts when a "sessionEnding" event arrives.
		// It must exist before the listeners are added.
		mSignoutHandlerRunnable();

		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			mScreenName = extras.getString("screen_name");
			mPerformSignOn = extras.getBoolean("perform_sign_on");
			mRequestCode = extras.getInt("requestCode");
		}

		// Must be set before addListeners and buildTabUIWithoutData, which read it to restore the
		// signing-in flag and the tab UI state.
		mSavedInstanceState = savedInstanceState;

		// The splash screen is started before this activity's own layout is set.
		mNavigationController.startSplashActivity(mScreenName, mRequestCode, mPerformSignOn);

		setContentView(R.layout.main);

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		// The adapter sets itself as the pager's adapter and page listener, so it must exist
		// before buildTabUIWithoutData adds the tab views.
		mTabsAdapter = new TabsAdapter(mTabHostActivity, mViewPager);

		imgPresenceIndicator = (ImageView) findViewById(R.id.id_toolbar_presence);
		imgPresenceIndicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showPresenceDialog();
			}

		});

		// Also sets mConversationManager and mLifestreamManager, which the online branch below
		// uses, so it must run before that branch.
		addListeners();
		buildTabUIWithoutData();

		final TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
		tabs.setupWithViewPager(mViewPager);

		// Runs after layout. The tab listener set here is the only writer of SELECTED_TAB, which
		// the menu and context-menu routing below rely on.
		tabs.post(new Runnable() {
			@Override
			public void run() {
				tabs.setupWithViewPager(mViewPager);
				tabs.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
					@Override
					public void onTabSelected(TabLayout.Tab tab) {
						SELECTED_TAB = tab.getPosition();
						mViewPager.setCurrentItem(SELECTED_TAB);
					}

					@Override
					public void onTabUnselected(TabLayout.Tab tab) {

					}

					@Override
					public void onTabReselected(TabLayout.Tab tab) {

					}
				});
			}
		});

		if (Globals.tracing())
			Log.i("aim", "Tabhostactivity.oncreate(): mScreenName: " + this.mScreenName + " mPerformSignOn: "
					+ this.mPerformSignOn + " mRequestCode: " + this.mRequestCode);

		// Tabs get their data at once only when returning from the camera or gallery request, or
		// when the session is already online. Otherwise they stay empty views until sign-in
		// finishes in onActivityResult or onSessionStateChanged.
		if (mRequestCode == IMAGE_CAMERA_ACTIVITY || mRequestCode == IMAGE_GALLERY_ACTIVITY || mSession.isOnline()) {

			init();

			finishTabs();

			if (mConversationManager != null) {
				if (Globals.tracing())
					Log.d("aim", "TabHostActivity() calling mConversationManager.updateObservers() (to dismiss Splash screen)");
				mConversationManager.updateObservers();
			}
			if (Globals.tracing())
				Log.i("aim", "Tabhostactivity.oncreate(): Loaded all Tabs");
		}
		// Read only when sign-in completes in onActivityResult.
		sharedpreferences = getSharedPreferences("isSigningIn", Context.MODE_PRIVATE);
		// Registered whether or not the session is online. Its only job is to keep
		// totalUnreadCount current for the badge update in onActivityResult.
		mEventManager.addEventListener(mConversationEventListener);

		AppRater.checkAndShowRateDialog(this);
	}


	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
    protected void onStop() {
        super.onStop();

    }

	@Override
	protected void onDestroy() {
		Log.e("aim", ">>> TabHostActivity#onDestroy()");

		cleanup();
		super.onDestroy();
	}

	void checkIfNotificationIntent(Intent intent) {
		// Both callers check that getExtras() is non-null before calling this.
		mRequestCode = intent.getExtras().getInt("requestCode");

		if (Globals.tracing())
			Log.i("aim",
					"TabHostActivity#checkIfNotificationIntent()" + " REQUEST_CODE: " + mRequestCode
							+ ((mRequestCode == SignInActivityBase.REQUEST_CODE_LOAD_FROM_NOTIFICATION_TRAY) ? " A NOTIFICATION" : ""));

		if (mRequestCode == SignInActivityBase.REQUEST_CODE_FROM_NOTIFICATION_MARK_ALL_AS_READ) {
			Toast.makeText(this, "Mark All As Read is under development.", Toast.LENGTH_LONG).show();
		} else {
			if (mSession != null) {
				if (mRequestCode == SignInActivityBase.REQUEST_CODE_LOAD_FROM_NOTIFICATION_TRAY) {
					mSession.getNotificationManager().resetNotifications();

					String conversationId = intent.getExtras().getString("com.garrobex.mobile.aim.intent.extra.UniqueId");
					if (!StringUtil.isNullOrEmpty(conversationId)) {
						UserProxy user = null;
						// Without the chat tab the unknown-buddy screen cannot be shown, so user
						// stays null and the plain conversation screen opens instead.
						if (mConversationManager != null && mChatTab != null) {
							if (mConversationManager.getConversation(conversationId) != null)
								user = mConversationManager.getConversation(conversationId).getBuddy();
						}

						if ((user != null) && (user.isUnknown())) {
							mChatTab.launchUnknownBuddyActivity(user);
						} else {
							// Clearing these on the intent itself means a later onResume, which
							// passes getIntent() back in, sees request code 0 and does not open
							// the conversation a second time.
							intent.putExtra("requestCode", 0);
							intent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", "");

							Intent conversationIntent = new Intent(this, ConversationActivity.class);
							conversationIntent.putExtra("com.garrobex.mobile.aim.intent.extra.UniqueId", conversationId);
							mTabHostActivity.startActivity(conversationIntent);
						}
					}
				}
			}
		}
	}

	public void cleanup() {
		if (mUnreadEventListener != null) {
			mEventManager.removeEventListener(mUnreadEventListener);
			mUnreadEventListener = null;
		}

		if (mSessionEventListener != null) {
			mEventManager.removeEventListener(mSessionEventListener);
			mSessionEventListener = null;
		}

		if (mNetworkEventListener != null) {
			mEventManager.removeEventListener(mNetworkEventListener);
			mNetworkEventListener = null;
		}

		if (mUserEventListener != null) {
			mEventManager.removeEventListener(mUserEventListener);
			mUserEventListener = null;
		}

		if (mLifestreamEventListener != null) {
			mEventManager.removeEventListener(mLifestreamEventListener);
			mLifestreamEventListener = null;
		}

		if (mFtuxEventListener != null) {
			mEventManager.removeEventListener(mFtuxEventListener);
			mFtuxEventListener = null;
		}
		
		if (mConversationEventListener != null){
			mEventManager.removeEventListener(mConversationEventListener);
		}
		
		if (mChatTab != null) {
			mChatTab.onDestroy();
			mChatTab = null;
		}
		if (mFriendsTab != null) {
			mFriendsTab.onDestroy();
			mFriendsTab = null;
		}

		// After cleanup these are null. The presence string falls back to "available", sign-out is
		// skipped, and showPresenceDialog catches the NullPointerException.
		mSession = null;
		mLifestreamManager = null;
		mConversationManager = null;
		mIdentityManager = null;
		mAuthenticationManager = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only the key's presence matters; addListeners sets mSigningIn to true whenever the key
		// exists, so it is removed rather than stored as false.
		if (mSigningIn) {
			outState.putBoolean(SIGNING_IN_STATE, true);
		} else {
			outState.remove(SIGNING_IN_STATE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (Globals.tracing()) {
			Log.d("aim", "Tabhostactivity.onResume()");
		}

		// Compares the localized display string from getPresenceStateString against these
		// literals. Any other text, including unknown states, shows the gray icon.
		if (getPresenceStateString().equalsIgnoreCase("Available")) {
            imgPresenceIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.presence_available_icon_green));
        } else if (getPresenceStateString().equalsIgnoreCase("Busy")) {
            imgPresenceIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.presence_available_icon_red));
        } else {
            imgPresenceIndicator.setImageDrawable(getResources().getDrawable(
                    R.drawable.presence_available_icon_gray));
        }

		if (mChatTab != null)
			mChatTab.onResume();

		// -1 means no saved tab. The temp state is removed so it applies once. An intent extra
		// with the same key takes precedence, and a session that is not signed on forces the
		// initial tab.
		int idx = Globals.getTempStateInt(BS_CURRENT_TAB);
		if (idx == -1) {
			idx = INITIAL_TAB_INDEX;
		}
		Globals.removeTempState(BS_CURRENT_TAB);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey(BS_CURRENT_TAB)) {
				idx = extras.getInt(BS_CURRENT_TAB);
				extras.remove(BS_CURRENT_TAB);
			}

			// Same notification handling as onNewIntent, for the intent that started this activity
			checkIfNotificationIntent(getIntent());
		}

		if ((mSession != null) && (Globals.getSession() != null)) {
			if (idx != INITIAL_TAB_INDEX && !mSession.isSignedOn()) {
				idx = INITIAL_TAB_INDEX;
			}
			// A session that is already signed in raises no state change, so the welcome check has
			// to be repeated here.
			if (!StringUtil.isNullOrEmpty(mSession.getSessionId()) && !hasTravoltaWSBeenDisplayedOnCurMajorVer()) {
				// If we are signed in, we wont get a state changed but need to still check for a travolta welcome to be
				// shown
				startTravoltaWelcomeActivity();
			}

		}

	}

	private void stopSignInTasksAndSignOut() {
		if (mAuthenticationManager != null) {
			mAuthenticationManager.stopSigninProcessAndSignOut(this);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (Globals.tracing())
			Log.d("aim", "TabHostActivity#onActivityResult() requestCode=" + requestCode + " resultCode="
					+ resultCode);

		// Results from the settings screen are handled apart from the numbered result codes below.
		// The font-size branch expects both tabs to exist, which buildTabUIWithoutData ensures in
		// onCreate.
		if (requestCode == TabHostActivity.FROM_PREFEFENCES_ACTIVITY) {
			if (resultCode == TabHostActivity.FROM_PREFEFENCES_SIGNOUT_REQUEST) {
				MetricsApplication.event("Sign Out Menu Option");
				MenuHandler.signOut(this);
			} else if (resultCode == TabHostActivity.FROM_PREFEFENCES_FONT_SIZE_CHANGED) {
				mChatTab.refreshChatList();
				mFriendsTab.notifyFontSizeChanged();
			}
		} else {

			// Result codes other than the ones listed are ignored.
			switch (resultCode) {
				case SignInActivityBase.RESULT_CODE_AUTHENTICATION_FAILED:
					setResult(SignInActivityBase.RESULT_CODE_AUTHENTICATION_FAILED, data);
					stopSignInTasksAndSignOut();
					finish();
					break;
				case SignInActivityBase.RESULT_CODE_WRONG_PASSWORD:
					setResult(SignInActivityBase.RESULT_CODE_WRONG_PASSWORD, data);
					finish();
					break;
				case SignInActivityBase.RESULT_CODE_RATE_LIMITED:
				case SignInActivityBase.RESULT_CODE_NO_CONNECTIVITY:
				case SignInActivityBase.RESULT_CODE_AIM_SPLASH_CANCELED:
					setResult(resultCode, data);
					stopSignInTasksAndSignOut();
					finish();
					break;
				case SignInActivityBase.RESULT_CODE_SIGNIN_FINISHED_OK:
					init();

					if (Globals.tracing())
						Log.d("aim", "Tabhostactivity.onActivityResult(): SignInActivityBase.RESULT_OK");

					finishTabs();

					// The flag is read before it is set to true, so the block below runs only on
					// the first completed sign-in recorded in this preference file. That run
					// pushes the last tracked unread total to the launcher badge, stops tracking
					// and clears the count.
					boolean isSigningIn;
					isSigningIn = sharedpreferences.getBoolean("signingIn", false);
					SharedPreferences.Editor editor = sharedpreferences.edit();
					editor.putBoolean("signingIn", true);
					editor.commit();
					if(!isSigningIn){
						ShortcutBadger.applyCount(Globals.sContext, totalUnreadCount);
						mEventManager.removeEventListener(mConversationEventListener);

						totalUnreadCount = 0;
					}
					break;
			}
		}
	}

	public void updateHeyUnreadCount() {
		if (mLifestreamManager != null) {
			ArrayList<LifestreamActivity> list = mLifestreamManager.getHeyNotificationsList();
			int heyUnReadCount = 0;
			for (LifestreamActivity l : list) {
				if (mLifestreamManager.filterHeyNotifications(l)) {
					if (!l.isRead())
						heyUnReadCount++;
				}
			}
		}
	}

	/**
	 * Returns true only when the stored major and the stored minor are both at least the current
	 * ones; the patch part is ignored. For example, stored "3.2" with current "3.2.5" gives true,
	 * and with current "3.3" gives false. A missing or empty stored value gives false, so the
	 * welcome screen is due.
	 */
	private boolean hasTravoltaWSBeenDisplayedOnCurMajorVer() {
		String travoltaWSSeenAppVer = "";
		boolean hasTravoltaWSBeenDisplayed = false;

		// app version at which the travolta welcome screen was last seen
		try {
			travoltaWSSeenAppVer = Globals.getPermState("travolta_welcome_screen_been_seen");
		} catch (Exception e) {
			// A failed read is treated as never seen, and the empty value is written back so the
			// key exists from then on.
			travoltaWSSeenAppVer = "";
			Globals.putPermState("travolta_welcome_screen_been_seen", travoltaWSSeenAppVer);
		}

		if (!StringUtil.isNullOrEmpty(travoltaWSSeenAppVer)) {
			// parse the major.minor.patch version...
			String[] verDigits = StringUtil.split(travoltaWSSeenAppVer, '.');

			String currentAppVer = AIMUtils.getClientVersion(this);
			String[] currentVerDigits = StringUtil.split(currentAppVer, '.');

			int verDigitMajor = 0;
			int verDigitMinor = 0;
			int currentVerDigitMajor = 0;
			int currentVerDigitMinor = 0;
			if (verDigits.length >= 1 && !StringUtil.isNullOrEmpty(verDigits[0]))
				verDigitMajor = StringUtil.stringToInt(verDigits[0]);

			if (verDigits.length >= 2 && !StringUtil.isNullOrEmpty(verDigits[1]))
				verDigitMinor = StringUtil.stringToInt(verDigits[1]);

			if (currentVerDigits.length >= 1 && !StringUtil.isNullOrEmpty(currentVerDigits[0]))
				currentVerDigitMajor = StringUtil.stringToInt(currentVerDigits[0]);

			if (currentVerDigits.length >= 2 && !StringUtil.isNullOrEmpty(currentVerDigits[1]))
				currentVerDigitMinor = StringUtil.stringToInt(currentVerDigits[1]);

			if (verDigitMinor >= currentVerDigitMinor && verDigitMajor >= currentVerDigitMajor)
				hasTravoltaWSBeenDisplayed = true;
			else
				hasTravoltaWSBeenDisplayed = false;
		}

		return hasTravoltaWSBeenDisplayed;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.clear();

		boolean ret = false;
		// A SELECTED_TAB outside the two tab indexes leaves the menu empty and returns false.
		switch (SELECTED_TAB) {
			case CHAT_TAB_INDEX:
				ret = (mChatTab != null) ? mChatTab.onPrepareOptionsMenu(menu) : false;
				break;
			case FRIENDS_TAB_INDEX:
				ret = (mFriendsTab != null) ? mFriendsTab.onPrepareOptionsMenu(menu) : false;
				break;
		}

		return ret;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;

		// Reports the item as handled while the tabs are not built, so nothing reaches null tabs.
		if ((mChatTab == null) || (mFriendsTab == null)) {
			return ret;
		}

		if (item.getItemId() == R.id.menu_signout) {
			MetricsApplication.event("Sign Out Menu Option");
			MenuHandler.signOut(mTabHostActivity);
		} else if (item.getItemId() == R.id.menu_preferences) {
			Intent prefsIntent = new Intent(mTabHostActivity, SettingsActivity.class);
			MetricsApplication.pageview("Settings Tab (PV)");
			mTabHostActivity.startActivityForResult(prefsIntent, FROM_PREFEFENCES_ACTIVITY);
		} else if (item.getItemId() == R.id.menu_help) {
			Intent helpIntent = new Intent(mTabHostActivity, HelpActivity.class);
			MetricsApplication.pageview("Help (PV)");
			mTabHostActivity.startActivity(helpIntent);
		}
		else {
			switch (SELECTED_TAB) {
				case CHAT_TAB_INDEX:
					ret = mChatTab.onOptionsItemSelected(item);
					break;
				case FRIENDS_TAB_INDEX:
					ret = mFriendsTab.onOptionsItemSelected(item);
					break;
			}
		}

		return ret;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		switch (SELECTED_TAB) {
			case CHAT_TAB_INDEX:
				mChatTab.onCreateContextMenu(menu, v, menuInfo);
				break;
			case FRIENDS_TAB_INDEX:
				mFriendsTab.onCreateContextMenu(menu, v, menuInfo);
				break;
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret;

		switch (SELECTED_TAB) {
			case CHAT_TAB_INDEX:
				ret = mChatTab.onContextItemSelected(item);
				break;
			case FRIENDS_TAB_INDEX:
				ret = mFriendsTab.onContextItemSelected(item);
				break;
			// Anything other than the two tab indexes falls back to the platform handling.
			default:
				ret = super.onContextItemSelected(item);
				break;
		}
		return ret;
	}

	private void buildTabUIWithoutData() {
		mChatTab = new ChatTab(mTabHostActivity);
		mFriendsTab = new FriendsTab(mTabHostActivity);

		createTabsUI(mSavedInstanceState);

		// Title order must match the tab index constants: Chats at 0, Friends at 1.
		mTabsAdapter.addTabView(mChatTab, "Chats");
		mTabsAdapter.addTabView(mFriendsTab, "Friends");

	}

	private void createTabsUI(Bundle savedInstanceState) {
		if (mChatTab != null)
			mChatTab.onCreateUI(savedInstanceState);

		if (mFriendsTab != null)
			mFriendsTab.onCreateUI(savedInstanceState);

	}

	private void createTabs(Bundle savedInstanceState) {
		if (mChatTab != null)
			mChatTab.onCreate(savedInstanceState);

		if (mOfflineImCount > 0) {
			mOfflineImCount = -1;
		}

	}
	public void updateIMList(){
		if(mChatTab!= null){
			mChatTab.onDisplay();
		}
	}

	public void closeAllConversation(){
		if(mChatTab!= null){
			mChatTab.closeAllConversations();
		}
	}


	private EventListener<ConversationEvent> mConversationEventListener = new EventListener<ConversationEvent>() {
		@Override
		public boolean onEvent(ConversationEvent evt) {
			if(evt!=null){
				totalUnreadCount = evt.getTotalUnreadCount();
			}
			return false;
		}

	};

	private void onSessionStateChanged(SessionEvent evt) {
		String sessionState = mSession.getSessionState();

		Globals.removeTempState("aol.client.aim.friendstab.searchtext");

		if (sessionState.equals("offline")) {
			mSigningIn = false;

		} else if (sessionState.equals("online")) {
			mSigningIn = false;

			init();

			if (!hasTravoltaWSBeenDisplayedOnCurMajorVer() && !StringUtil.isNullOrEmpty(mSession.getSessionId())) {
				startTravoltaWelcomeActivity();
			}

		}
	}

	private void startTravoltaWelcomeActivity() {
		mNavigationController.startTravoltaWelcomeActivity();
	}

	public int getSelectedTab() {
		return SELECTED_TAB;
	}

	public void notifyChatTabDataSetChanged() {
		if (mChatTab != null)
			mChatTab.updateIMList();
	}

	/**
	 * Posting to the handler runs the sign-out after the current event dispatch returns, not
	 * inside the listener.
	 */
	private void setSignoutHandler() {
		mSignoutHandler.post(mSignoutHandlerRunnable);
	}

	private void mSignoutHandlerRunnable() {
		mSignoutHandlerRunnable = new Runnable() {
			@Override
			public void run() {
				MenuHandler.signOut(TabHostActivity.this, true);
			}
		};
	}

	/**
	 * Returns the most recently created instance. It is set in onCreate and is not cleared in
	 * cleanup.
	 */
	public static TabHostActivity get() {
		return mTabHostActivity;
	}

	private void addListeners() {
		mLifestreamManager = Globals.getSession().getLifestreamManager();
		mConversationManager = Globals.getSession().getConversationManager();

		// With false, defaults are written only when they have not been applied before, so user
		// settings are never overwritten.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

		mUnreadEventListener = new EventListener<UnreadEvent>() {
			@Override
			public boolean onEvent(UnreadEvent evt) {
				if (evt.getType().equals("unreadIMsChange")) {
				}
				return false;
			}
		};
		mEventManager.addEventListener(mUnreadEventListener);

		mSessionEventListener = new EventListener<SessionEvent>() {
			@Override
			public boolean onEvent(SessionEvent evt) {
				String eventType = evt.getType();
				if (eventType.equals("stateChanged")) {
					onSessionStateChanged(evt);
				} else if (eventType.equals("sessionEnding")) {
					TabHostActivity.this.setSignoutHandler();
				}
				return false;
			}
		};
		mEventManager.addEventListener(mSessionEventListener);

		mLifestreamEventListener = new EventListener<LifestreamEvent>() {
			@Override
			public boolean onEvent(LifestreamEvent evt) {
				String eventType = evt.getType();
				if (eventType != null) {
					if (eventType.equalsIgnoreCase("heyGetNotificationsResult")) {
						TabHostActivity.this.updateHeyUnreadCount();
					}

				}
				return false;
			}
		};
		mEventManager.addEventListener(mLifestreamEventListener);

		mFtuxEventListener = new EventListener<FtuxEvent>() {
			@Override
			public boolean onEvent(FtuxEvent evt) {
				if (evt.getType().equals("ftuxInfoAvailable")) {
					// show the travolta welcome page if it has NOT been seen already
					if (!(evt.getIsFtuxAlreadySeen())) {
						startTravoltaWelcomeActivity();
					}
				}

				return false;
			}
		};
		mEventManager.addEventListener(mFtuxEventListener);

		mNetworkEventListener = new EventListener<NetworkEvent>() {
			@Override
			public boolean onEvent(NetworkEvent evt) {
				if ((Globals.getSession() != null) && Globals.getSession().isConnected() && Globals.getSession().isOnline()) {
				}
				// Any network event rebuilds the options menu, whatever the connection state.
				TabHostActivity.this.supportInvalidateOptionsMenu();
				return false;
			}
		};
		mEventManager.addEventListener(mNetworkEventListener);

		mUserEventListener = new EventListener<UserEvent>() {
			@Override
			public boolean onEvent(UserEvent evt) {
				TabHostActivity.this.supportInvalidateOptionsMenu();
				// Same icon choice as in onResume; keep the two in step.
				if (getPresenceStateString().equalsIgnoreCase("Available")) {
                    imgPresenceIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.presence_available_icon_green));
                } else if (getPresenceStateString().equalsIgnoreCase("Busy")) {
                    imgPresenceIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.presence_available_icon_red));
                } else {
                    imgPresenceIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.presence_available_icon_gray));
                }

				return false;
			}
		};
		mEventManager.addEventListener(mUserEventListener);

		// Restores the signing-in flag saved by onSessionStateChanged's counterpart in
		// onSaveInstanceState.
		if (mSavedInstanceState != null) {
			if (mSavedInstanceState.containsKey(SIGNING_IN_STATE)) {
				mSigningIn = true;
			}
		}

	}

	/**
	 * Only the first call does anything. onCreate, result 13 in onActivityResult and the "online"
	 * session state all call this, and repeat calls are no-ops. Here the chat tab gets its data;
	 * the friends tab waits for finishTabs.
	 */
	public void init() {
		// NOTE: Only init the tabs once
		if (!mInitialized) {
			mInitialized = true;
			createTabs(mSavedInstanceState);
		}
	}

	/**
	 * One-shot like init, with its own flag. The "online" session path calls only init, so the
	 * friends tab gets its data only through onCreate or result 13.
	 */
	public void finishTabs() {
		if (!mFinishTabsCalled) {
			mFinishTabsCalled = true;
			if (mFriendsTab != null)
				mFriendsTab.onCreate(mSavedInstanceState);
		}
	}

	public boolean isPhone() {
		return this.getResources().getBoolean(R.bool.isphone);
	}

	public String getAdTechTag() {
		return isPhone() ? "TabHostActivity_Phone" : "TabHostActivity_Tablet";
	}

	private void handleTabChange(int position) {

	}

	/**
	 * Pager adapter over a fixed list of prebuilt tab views. Pages are never created or destroyed,
	 * only returned from mTabViews, and mTabTitle is kept index-aligned with it.
	 */
	public static class TabsAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

		private Context mContext;
		private final ViewPager mViewPager;
		private final ArrayList<ViewGroup> mTabViews = new ArrayList<ViewGroup>();
		private final ArrayList<String> mTabTitle = new ArrayList<String>();

		private int currentPageIndex = -1;
		private boolean isUpdatingPageSelected = false;

		public TabsAdapter(Activity activity, ViewPager pager) {
			mContext = activity;
			mViewPager = pager;
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
			// With two tabs, a limit of 1 keeps both pages attached, which matches the empty
			// destroyItem.
			mViewPager.setOffscreenPageLimit(1);
		}

		public void addTabView(ViewGroup tabView, String title) {
			mTabViews.add(tabView);
			mTabTitle.add(title);
			// Index 0 puts each new view first among the pager's children, but page positions come
			// from mTabViews order, not child order.
			mViewPager.addView(tabView, 0);
			notifyDataSetChanged();

		}

		@Override
		public void destroyItem(View pager, int position, Object view) {
		}

		@Override
		public void finishUpdate(ViewGroup pager) {
		}

		@Override
		public int getCount() {
			return mTabViews.size();
		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			// The stored view itself is the page key, so isViewFromObject can compare by identity.
			return mTabViews.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mTabTitle.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(ViewGroup pager) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Guards against re-entry if onViewDisplayed or onViewAway causes another page
			// selection; a nested call is dropped.
			if (!isUpdatingPageSelected) {
				isUpdatingPageSelected = true;
				((ViewPagerViewContract) mTabViews.get(position)).onViewDisplayed();
				// -1 means no page has been shown yet, so there is nothing to send away.
				// Reselecting the current page does not call onViewAway.
				if (currentPageIndex != -1 && currentPageIndex != position) {
					((ViewPagerViewContract) mTabViews.get(currentPageIndex)).onViewAway();
				}
				currentPageIndex = position;
				isUpdatingPageSelected = false;
			}
		}

	}

	public void onPageSelected(int position) {
		if (mTabsAdapter != null) {
			mTabsAdapter.onPageSelected(position);
		}
	}

	public void showPresenceDialog() {
		try {

			// A null session throws here and is caught below; a disconnected session only shows
			// the no-connectivity toast.
			if (mSession.isConnected()) {
				View v = getLayoutInflater().inflate(R.layout.dialog_presences, null);
				String title = getString(R.string.set_presence_title);
				title = MessageFormat.format(title, getPresenceStateString());
				final AlertDialog dlg = new AlertDialog.Builder(TabHostActivity.this).setTitle(title).setView(v)
						.create();

				LinearLayout l1 = (LinearLayout) v.findViewById(R.id.available);
				l1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mBuddyListManager.setMyPresence("online");
						dlg.dismiss();
					}
				});

				l1 = (LinearLayout) v.findViewById(R.id.busy);
				l1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The "busy" row sends the "away" presence value.
						mBuddyListManager.setMyPresence("away");
						dlg.dismiss();
					}
				});

				l1 = (LinearLayout) v.findViewById(R.id.invisible);
				l1.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						mBuddyListManager.setMyPresence("invisible");
						dlg.dismiss();
					}
				});

				Dialogs.showAndStyleAlertDialog(dlg);

			} else {
				Toast.makeText(Globals.sContext,
						Globals.sContext.getResources().getString(R.string.no_connectivity_toast), Toast.LENGTH_SHORT)
						.show();
			}
		} catch (NullPointerException ex) {
			ex.printStackTrace();
			Log.d("AIM", "Session might be null");
		}
	}

	public String getPresenceStateString() {
		// Falls back to the "available" string when there is no session, no own info, or an empty
		// state.
		String stateString = this.getString(R.string.available);
		if ((mSession != null) && (mSession.getMyInfo() != null)) {
			final String state = mSession.getMyInfo().getState();
			if (!StringUtil.isNullOrEmpty(state)) {
				// Only a non-empty state replaces the default.
				stateString = AIMUtils.getPresenceString(this, state);
			}
		}
		return stateString;
	}

}
