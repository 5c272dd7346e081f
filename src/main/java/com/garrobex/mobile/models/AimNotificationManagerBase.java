/*
 * Gathers the handles that notification code needs: the session, its event manager and the system
 * NotificationManager. All three are looked up once in the constructor through Globals.
 */
package com.garrobex.mobile.models;

import android.app.NotificationManager;
import android.content.Context;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;

public class AimNotificationManagerBase {

    /** A reference to the AOL session */
    protected Session mSession;

    /** The event manger */
    protected EventManager mEventManager;

    /** Access the Android notification manager. */
    protected NotificationManager mNotificationManager;

    public AimNotificationManagerBase() {
        mSession = Globals.getSession();
        mEventManager = mSession.getEventManager();
        // Globals.sContext must be set before construction, since the system service is fetched
        // from it.
        mNotificationManager = (NotificationManager) Globals.sContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cleanup() {

    }
}
