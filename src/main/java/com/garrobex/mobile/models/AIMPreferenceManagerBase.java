/*
 * Keeps per-account preference state. The constructor registers a session-event listener. When a
 * "sessionStarting" event with status 200 arrives, the listener opens a private SharedPreferences
 * file named by that user's AIM id. Until then getSharedPreferences returns null. cleanup
 * unregisters the listener, so it belongs at the end of this manager's use.
 */
package com.garrobex.mobile.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.transactions.GetPreference;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;

import java.util.HashMap;

public class AIMPreferenceManagerBase {
    final public static String LIFESTREAM_TYPE_FILTER = "lifestream_show";
    final public static Boolean SOUNDS_SENDING_IM_DEF = false;
    final public static Boolean SOUNDS_RECEIVING_IM_DEF = true;
    final public static Boolean SOUNDS_RECEIVING_ALERT_DEF = true;
    final public static String SOUNDS_LOW_BATTERY = "notifications_low_battery";
    final public static Boolean SOUNDS_LOW_BATTERY_DEF = true;

    /** A reference to the AOL session */
    protected Session mSession;

    /** The event manager */
    protected EventManager mEventManager;

    /** The client/device preferences for our user account */
    protected HashMap<String, Integer> mPreferences;

    /** The shared preference for each user account */
    protected SharedPreferences mSharedPreferences = null;

    /** The listener for session events */
    private EventListener<SessionEvent> mSessionEventListener = new EventListener<SessionEvent>() {
        @Override
        public boolean onEvent(SessionEvent event) {
            // Only a successful session start changes the preferences file; other event types or
            // statuses keep the current one.
            if (event.getType().equals("sessionStarting") && event.getStatusCode() == 200) {
                // Each account gets its own file keyed by AIM id, so a new signed-in user switches
                // which preferences are read.
                mSharedPreferences = Globals.sContext.getSharedPreferences(event.getUser().getAimId(),
                        Context.MODE_PRIVATE);
            }
            return false;
        }
    };

    /**
     * Default constructor
     */
    public AIMPreferenceManagerBase() {
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
        mEventManager.addEventListener(mSessionEventListener);

        // Starts empty; getHostPreferences passes this same map to GetPreference.
        mPreferences = new HashMap<String, Integer>();
    }

    public void getHostPreferences() {
        // Hands mPreferences itself to the transaction before running it.
        GetPreference getPref = new GetPreference(mPreferences);
        getPref.execute();
    }

    public void setHostPreferences() {
    }

    public void cleanup() {
        mEventManager.removeEventListener(mSessionEventListener);

    }

    // wrapper around shared preferences
    public SharedPreferences getSharedPreferences() {
        return mSharedPreferences;
    }
}
