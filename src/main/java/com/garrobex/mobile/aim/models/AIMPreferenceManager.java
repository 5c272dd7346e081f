package com.garrobex.mobile.aim.models;

import android.content.SharedPreferences;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.events.PreferenceEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.transactions.GetPreference;
import com.garrobex.mobile.aim.transactions.SetPermitDeny;
import com.garrobex.mobile.aim.transactions.SetPreference;
import com.garrobex.mobile.aim.transactions.service.GetServiceAttributes;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * This class manages the application preferences and settings
 * 
 * @exclude
 */
public class AIMPreferenceManager {

    // accept offline messages
    public static final String ACCEPT_OFF_LINE_IM = "acceptOffLineIM";

    // show offline buddy list group
    public static final String SHOW_OFFLINE_GROUP = "showOfflineGrp";
    public static final int SHOW_OFFLINE_GROUP_DEF = 1;

    // show custom groups
    public static final String SHOW_CUSTOM_GROUPS = "showGroups";
    public static final int SHOW_CUSTOM_GROUPS_DEF = 0;

    // global off the record
    public static final String GLOBAL_OFF_THE_RECORD = "globalOTR";
    public static final int GLOBAL_OFF_THE_RECORD_DEF = 0;

    // Sounds notifications
    public static final String SOUNDS_SENDING_IM = "notifications_sending_im";
    public static final Boolean SOUNDS_SENDING_IM_DEF = false;

    public static final String SOUNDS_RECEIVING_IM = "notifications_receiving_im";
    public static final Boolean SOUNDS_RECEIVING_IM_DEF = true;

    public static final String SOUNDS_RECEIVING_ALERT = "notifications_receiving_buddy_alert";
    public static final Boolean SOUNDS_RECEIVING_ALERT_DEF = true;

    public static final String SOUNDS_ENHANCED = "notifications_enhanced_notifications";

    public static final String SOUNDS_LOW_BATTERY = "notifications_low_battery";
    public static final Boolean SOUNDS_LOW_BATTERY_DEF = true;

    // generic
    public static final String IM_PRIVACY_EVERYONE = "im_privacy_everyone";
    public static final String IM_PRIVACY_ONLY_MY_BUDDIES = "im_privacy_only_my_buddies";
    public static final String IM_PRIVACY_ONLY_MY_ALLOW_LIST = "im_privacy_only_my_allow_list";
    public static final String LIFESTREAM_TYPE_FILTER = "lifestream_show";
    public static final String GTALK_CHAT_SIGN_IN = "gt_chat_sign_in";
    public static final String FACEBOOK_CHAT_SIGN_IN = "fb_chat_sign_in";

    // current preferences object associated with the signed in user
    private SharedPreferences mSharedPreferences = null;

    // object to hold permit deny settings
    private PermitDenyEvent mPermitDenyEvent;

    // accept off line im (set by host)
    private int mAcceptOffLineIM = 1;

    // util methods
    private Session mSession = Globals.getSession();

    // events
    private EventManager mEventManager = mSession.getEventManager();

    // preferences object received from the host
    private HashMap<String, Integer> mPreferences;

    // preference event listener
    private EventListener<PreferenceEvent> mPreferenceEventListener = new EventListener<PreferenceEvent>() {

        @Override
        public boolean onEvent(PreferenceEvent event) {

            // Each flag records whether the host value differs from the cached one. Only changed
            // keys are written locally and announced.
            boolean updateAcceptOffLineIM = false;
            boolean updateGroups = false;
            boolean updateOfflineGroup = false;
            boolean updateGlobalOTR = false;
            int myGroups = SHOW_CUSTOM_GROUPS_DEF;
            int offlineGroup = SHOW_OFFLINE_GROUP_DEF;
            int globalOTR = GLOBAL_OFF_THE_RECORD_DEF;

            JSONObject preferences = event.getRawPrefs();
            if (preferences != null) {
                if (preferences.has(ACCEPT_OFF_LINE_IM)) {
                    // A missing or non-numeric value reads as 0. This field keeps the last host
                    // value, and setHostPreferences compares the user's choice against it.
                    mAcceptOffLineIM = preferences.optInt(ACCEPT_OFF_LINE_IM, 0);
                    // Unboxing relies on the constructor having seeded all four keys.
                    int currentAcceptOffLine = mPreferences.get(ACCEPT_OFF_LINE_IM);
                    if (mAcceptOffLineIM != currentAcceptOffLine) {
                        updateAcceptOffLineIM = true;
                        mPreferences.put(ACCEPT_OFF_LINE_IM, mAcceptOffLineIM);
                    }
                }

                if (preferences.has(SHOW_CUSTOM_GROUPS)) {
                    myGroups = preferences.optInt(SHOW_CUSTOM_GROUPS, SHOW_CUSTOM_GROUPS_DEF);
                    int currentGroups = mPreferences.get(SHOW_CUSTOM_GROUPS);
                    if (myGroups != currentGroups) {
                        updateGroups = true;
                        mPreferences.put(SHOW_CUSTOM_GROUPS, myGroups);
                    }
                }

                if (preferences.has(SHOW_OFFLINE_GROUP)) {
                    offlineGroup = preferences.optInt(SHOW_OFFLINE_GROUP, SHOW_OFFLINE_GROUP_DEF);
                    int currentOfflineGroup = mPreferences.get(SHOW_OFFLINE_GROUP);
                    if (offlineGroup != currentOfflineGroup) {
                        updateOfflineGroup = true;
                        mPreferences.put(SHOW_OFFLINE_GROUP, offlineGroup);
                    }
                }

                if (preferences.has(GLOBAL_OFF_THE_RECORD)) {
                    globalOTR = preferences.optInt(GLOBAL_OFF_THE_RECORD, GLOBAL_OFF_THE_RECORD_DEF);
                    int currentGlobalOTR = mPreferences.get(GLOBAL_OFF_THE_RECORD);
                    if (globalOTR != currentGlobalOTR) {
                        updateGlobalOTR = true;
                        mPreferences.put(GLOBAL_OFF_THE_RECORD, globalOTR);
                    }
                }

                if (mSharedPreferences != null) {
                    SharedPreferences.Editor editor = mSharedPreferences.edit();

                    if (updateAcceptOffLineIM) {
                        // Accept offline is stored locally as a boolean (1 becomes true), unlike
                        // the int view settings; setHostPreferences reads it back the same way.
                        editor.putBoolean(ACCEPT_OFF_LINE_IM, mAcceptOffLineIM == 1);
                    }

                    if (updateGroups) {
                        editor.putInt(SHOW_CUSTOM_GROUPS, myGroups);
                    }

                    if (updateOfflineGroup) {
                        editor.putInt(SHOW_OFFLINE_GROUP, offlineGroup);
                    }

                    if (updateGlobalOTR) {
                        editor.putInt(GLOBAL_OFF_THE_RECORD, globalOTR);
                    }

                    editor.commit();
                }

                // A change to accept offline is cached and stored but not announced; only the
                // three view settings go into the update event.
                if (updateGroups || updateOfflineGroup || updateGlobalOTR) {
                    HashMap<String, Integer> preferences_updated = new HashMap<String, Integer>();

                    if (updateGroups) {
                        preferences_updated.put(SHOW_CUSTOM_GROUPS, myGroups);
                    }

                    if (updateOfflineGroup) {
                        preferences_updated.put(SHOW_OFFLINE_GROUP, offlineGroup);
                    }

                    if (updateGlobalOTR) {
                        preferences_updated.put(GLOBAL_OFF_THE_RECORD, globalOTR);
                    }

                    PreferenceEvent prefEvent = new PreferenceEvent("preferencesUpdated", preferences_updated);
                    // Dispatched on the UI thread so receiving views can update themselves
                    // directly.
                    mEventManager.dispatchEventOnUiThread(prefEvent);
                }
            }

            // do not stop other listeners from being notified
            return false;
        }
    };

    // permit deny event listener
    private EventListener<PermitDenyEvent> mPermitDenyEventListener = new EventListener<PermitDenyEvent>() {

        @Override
        public boolean onEvent(PermitDenyEvent event) {

            // Only the result of a get request is kept; other permit-deny event types pass through
            // untouched.
            if (event != null && event.getType().equalsIgnoreCase("getPermitDenyResult")) {

                setPermitDenyPreferences(event);
            }

            // do not stop other listeners from being notified
            return false;
        }
    };

    // session event listener
    private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>() {

        @Override
        public boolean onEvent(SessionEvent event) {

            if (event.getType().equals("sessionStarting")) {
                // Only a successful start (status 200) opens the per-user store. The file is named
                // by the AIM id and mode 0 is private, so each account keeps its own settings.
                // Stored values replace the defaults. Accept offline is not loaded here; it comes
                // from the host.
                if (event.getStatusCode() == 200) {

                    // set the user specific preferences object as soon as the session starts
                    mSharedPreferences = Globals.sContext.getSharedPreferences(event.getUser().getAimId(), 0);

                    // initialize view setting preferences to the stored values
                    if (mSharedPreferences != null) {
                        mPreferences.put(SHOW_CUSTOM_GROUPS,
                                mSharedPreferences.getInt(SHOW_CUSTOM_GROUPS, SHOW_CUSTOM_GROUPS_DEF));
                        mPreferences.put(SHOW_OFFLINE_GROUP,
                                mSharedPreferences.getInt(SHOW_OFFLINE_GROUP, SHOW_OFFLINE_GROUP_DEF));
                        mPreferences.put(GLOBAL_OFF_THE_RECORD,
                                mSharedPreferences.getInt(GLOBAL_OFF_THE_RECORD, GLOBAL_OFF_THE_RECORD_DEF));

                    }
                }
            }

            return false;
        }
    };

    /**
     * Preferences manager constructor
     */
    public AIMPreferenceManager() {
        // need to set a session listener here to handle show offline buddy list
        // group setting before the session actually starts
        mEventManager.addEventListener(mSessionEventListener);

        // initialize the dictionary that will hold the preference values
        mPreferences = new HashMap<String, Integer>();

        // get the current session
        mSession = Globals.getSession();
        // The field initializers already set mSession and mEventManager before this body runs, and
        // the session listener registration above depends on that. These lines fetch them again.
        mEventManager = mSession.getEventManager();

        // listen to preference events
        mEventManager.addEventListener(mPreferenceEventListener);

        // listen to permitdeny events
        mEventManager.addEventListener(mPermitDenyEventListener);

        // initialize view settings to default values
        mPreferences = new HashMap<String, Integer>();

        // Every key used by the int lookups must be seeded, because an absent key would unbox null
        // and throw NullPointerException. Accept offline starts at 0 here, while mAcceptOffLineIM
        // starts at 1.
        mPreferences.put(ACCEPT_OFF_LINE_IM, 0);
        mPreferences.put(SHOW_CUSTOM_GROUPS, SHOW_CUSTOM_GROUPS_DEF);
        mPreferences.put(SHOW_OFFLINE_GROUP, SHOW_OFFLINE_GROUP_DEF);
        mPreferences.put(GLOBAL_OFF_THE_RECORD, GLOBAL_OFF_THE_RECORD_DEF);
    }

    /**
     * Get user specific preferences
     */
    public void getHostPreferences() {

        GetPreference getPref = new GetPreference(mPreferences);

        getPref.execute();

    }

    /**
     * Get user specific preferences and fetch service attributes
     * 
     * @param service , the service for which to fetch attributes
     */
    public void getHostPreferences(String service) {

        getHostPreferences();

        GetServiceAttributes getAttr = new GetServiceAttributes(service);
        getAttr.execute();

    }

    /**
     * Sets the host preferences based on the user selected values
     */
    public void setHostPreferences() {

        // accept offline immessages
        int value = mSharedPreferences.getBoolean(ACCEPT_OFF_LINE_IM, false) == true ? 1 : 0;
        // mSharedPreferences must be set, meaning a session has started, because it is read here
        // without a null check. The choice is cached first. A command is sent only when it differs
        // from the host's last reported value.
        mPreferences.put(ACCEPT_OFF_LINE_IM, value);
        if (mAcceptOffLineIM != value) {
            SetPreference setPrefCommand = new SetPreference(mPreferences);
            setPrefCommand.execute();
        }

        PermitDenyEvent event = new PermitDenyEvent();
        // everyone can message me
        boolean allowAll = mSharedPreferences.getBoolean(IM_PRIVACY_EVERYONE, true);
        // The checks run in order, and a later true overrides an earlier one. With "everyone" and
        // "allow list" both true, the mode sent is permitSome.
        if (allowAll) {
            event.setPdMode("denySome");
        }

        // only my buddies can message me
        boolean allowBuddies = mSharedPreferences.getBoolean(IM_PRIVACY_ONLY_MY_BUDDIES, false);
        if (allowBuddies) {
            event.setPdMode("permitOnList");
        }

        // only the people on my allow list can message me
        boolean allowOnlyAllowList = mSharedPreferences.getBoolean(IM_PRIVACY_ONLY_MY_ALLOW_LIST, false);
        if (allowOnlyAllowList) {
            event.setPdMode("permitSome");
        }

        // only send set permit deny command if the selected mode differs from the current value
        if (mPermitDenyEvent != null && mPermitDenyEvent.getPdMode() != null && !mPermitDenyEvent.getPdMode().equalsIgnoreCase(event.getPdMode())) {

            // The command is sent only after a getPermitDenyResult has been stored and its mode
            // differs from the selected one; before that, nothing goes out.
            SetPermitDeny spd = new SetPermitDeny(event, mSession.getMyInfo().getAimId());
            spd.execute();
        }

    }

    /**
     * Sets a user specific preference
     * 
     * @param key Preference key
     * @param value Preference value
     */
    public void setHostPreference(String key, int value) {

        // key must be one of the keys seeded in the constructor, otherwise unboxing throws. Only
        // this key is sent to the host, and the local store is written after the command starts.
        int currentPref = mPreferences.get(key);

        if (currentPref != value) {

            mPreferences.put(key, value);

            HashMap<String, Integer> preference = new HashMap<String, Integer>();
            preference.put(key, value);

            SetPreference setPrefCommand = new SetPreference(preference);
            setPrefCommand.execute();

            if (mSharedPreferences != null) {
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt(key, value);
                editor.commit();
            }
        }
    }

    /**
     * Get a user specific preference
     * 
     * @param key Preferenece key
     */
    public int getPreference(String key) {

        // The same rule applies: an unseeded key throws instead of returning a default.
        int value = mPreferences.get(key);

        return value;
    }

    /**
     * Sets the permit deny preference based on the user selection in the settings view
     * 
     * @param event PermitDeny object referencing the user selection
     */
    private void setPermitDenyPreferences(PermitDenyEvent event) {

        mPermitDenyEvent = event;

        String visPref = event.getPdMode();

        if (visPref != null && mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            // denySome and permitAll both mean "everyone". Only the matching flag is set to true;
            // the other two are set to false.
            if (visPref.equalsIgnoreCase("denySome") || visPref.equalsIgnoreCase("permitAll")) {
                editor.putBoolean(IM_PRIVACY_EVERYONE, true);
                editor.putBoolean(IM_PRIVACY_ONLY_MY_BUDDIES, false);
                editor.putBoolean(IM_PRIVACY_ONLY_MY_ALLOW_LIST, false);
            } else if (visPref.equalsIgnoreCase("permitOnList")) {
                editor.putBoolean(IM_PRIVACY_EVERYONE, false);
                editor.putBoolean(IM_PRIVACY_ONLY_MY_BUDDIES, true);
                editor.putBoolean(IM_PRIVACY_ONLY_MY_ALLOW_LIST, false);
            } else if (visPref.equalsIgnoreCase("permitSome")) {
                editor.putBoolean(IM_PRIVACY_EVERYONE, false);
                editor.putBoolean(IM_PRIVACY_ONLY_MY_BUDDIES, false);
                editor.putBoolean(IM_PRIVACY_ONLY_MY_ALLOW_LIST, true);
            }

            editor.commit();
        }
    }

    /**
     * Sets the quiet hours boolean value in user specific preferences
     * 
     * @param key, the query key with which to save the preference value
     * @param value, the selected value
     */
    public void setQuietHoursPreference(String key, boolean value) {
        // Before a session has started the value is not stored anywhere.
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putBoolean(key, value);
            editor.commit();
        }
    }

    /**
     * Gets the quiet hours boolean value in user specific preferences
     * 
     * @param key, the query key for which to retreive the preference value
     */
    public boolean getQuietHoursPreference(String key) {

        boolean defaultValue = false;

        // Before a session has started this returns false.
        if (mSharedPreferences != null) {
            return mSharedPreferences.getBoolean(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Sets the quiet hours from in user specific preferences
     * 
     * @param key, the query key with which to save the preference value
     * @param value, the selected value
     */
    public void setQuietHoursFrom(String key, String value) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Gets the quiet hours from value in user specific preferences
     * 
     * @param key, the query key for which to retreive the preference value
     */
    public String getQuietHoursFrom(String key) {

        String defaultValue = null;

        // Before a session has started this returns null.
        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Sets the quiet hours to in user specific preferences
     * 
     * @param key, the query key with which to save the preference value
     * @param value, the selected value
     */
    public void setQuietHoursTo(String key, String value) {
        if (mSharedPreferences != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Gets the quiet hours to value in user specific preferences
     * 
     * @param key, the query key for which to retreive the preference value
     */
    public String getQuietHoursTo(String key) {

        String defaultValue = null;

        if (mSharedPreferences != null) {
            return mSharedPreferences.getString(key, defaultValue);
        } else {
            return defaultValue;
        }
    }

    /**
     * Cleanup
     */
    public void cleanup() {
        // After this the cache and the store no longer follow host events.
        mEventManager.removeEventListener(mSessionEventListener);
        mEventManager.removeEventListener(mPreferenceEventListener);
        mEventManager.removeEventListener(mPermitDenyEventListener);
    }

    /**
     * Get shared preferences object
     */
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }

}
