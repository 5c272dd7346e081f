/*
 * Android service that holds a partial wake lock while started and tries to restore a previous
 * session when created. If the session is offline and a saved AIM id exists, it selects that
 * identity and starts a signed session with the identity's token, session key and saved
 * invisibility flag. The static sStarted flag, set in onStart and cleared in onDestroy, lets
 * startService and stopService skip redundant calls. Globals.sBackgroundService points at the
 * instance in the meantime, and binders obtain the service object through LocalBinder.
 */
package com.garrobex.mobile.models;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.garrobex.mobile.Globals;

import java.io.UnsupportedEncodingException;

public class BackgroundService extends Service {

    private static boolean sStarted;

    private IBinder mBinder = new LocalBinder();

    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    public class LocalBinder extends Binder {
        public BackgroundService getService() {
            return BackgroundService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AIMPartialWakeLock");
        // Not reference-counted, so one release frees the lock however many times onStart acquired
        // it.
        mWakeLock.setReferenceCounted(false);

        // libLifestream initialization
        Session session = Globals.getSession();
        if (session.isOffline()) {
            // The session is offline
            String aimId = Globals.getPermState("currentAimId");
            // An empty saved id means there was no earlier sign-in, so nothing is restored.
            if (aimId.length() > 0) {
                // Session has previously been logged in
                Log.d("libLifestream", "Re-establish session: " + aimId);

                // Set the session invisibility
                boolean isInvisible = Globals.getPermStateBoolean("currentAimIdIsInvisible", false);

                // Get the given identity from the preference manager
                IdentityManager identityManager = session.getIdentityManager();
                // The saved id picks which stored identity supplies the token and session key
                // passed below.
                IdentityPreference identity = identityManager.getIdentityWithAimId(aimId);

                // Set this as the current identity
                identityManager.setCurrentIdentity(identity);

                try {
                    // The extra logging runs only when this bit of Globals.sTrace is set.
                    if ((Globals.sTrace & 4) != 0) {
                        Log.d("libLifestream", "isInvisible=" + isInvisible);
                        Log.d("libLifestream", "identity=" + identity);
                    }

                    // An encoding failure is only printed; the service keeps running without a
                    // restored session.
                    session.startSignedSession(identity.getAuthToken(), identity.getSessionKey(), isInvisible);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        Globals.sBackgroundService = this;
        // Set here, not in onCreate, so the flag tracks delivered start requests and is cleared
        // again in onDestroy.
        sStarted = true;

        // Acquired on every start; the non-reference-counted setting above keeps one release
        // sufficient.
        acquireWakeLock();
    }

    @Override
    public void onDestroy() {
        releaseWakeLock();

        sStarted = false;
        Globals.sBackgroundService = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void acquireWakeLock() {
        mWakeLock.acquire();
    }

    private void releaseWakeLock() {
        mWakeLock.release();
    }

    public static void startService() {
        // The static flag avoids sending a start request while the service is already marked
        // started.
        if (!sStarted) {
            Globals.sContext.startService(new Intent(Globals.sContext, BackgroundService.class));
        }
    }

    public static void stopService() {
        if (sStarted) {
            Globals.sContext.stopService(new Intent(Globals.sContext, BackgroundService.class));
        }
    }
}
