package com.garrobex.mobile.aim.models;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;

/**
 * This class acts a facade to the Android Location APIs
 * and manages a location listener
 * 
 * @exclude
 */
public final class AIMLocationManager
{
    // Time delta after which a location counts as significantly newer or older
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    // Accuracy tolerance limit
    private static final int ACURACY_THRESHOLD = 200;

    // My local listener
    private AIMLocationListener mLocationListener;

    // My android location manager
    private LocationManager mLocationManager;

    // The best location I've found so far
    private Location mBestLocationAvailable;

    // Have I already started listening
    private boolean mIsListening;

    // View location listeners
    private ArrayList<ViewLocationListener> mViewListenerList;

    /**
     * Constructor
     */
    public AIMLocationManager()
    {
        // The view list is created even without a context. Manager and listener stay null when
        // Globals.sContext is unset, and then every listening request returns false.
        mViewListenerList = new ArrayList<ViewLocationListener>();
        if (Globals.sContext != null) {
            mLocationManager = (LocationManager) Globals.sContext.getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new AIMLocationListener();
        }
    }

    /**
     * Stop listening for location (useful when app is getting destroyed)
     */
    public void cleanup()
    {
        // Only the system registration is dropped here; views already registered stay in the list.
        if (mIsListening) {
            stopListening();
            mIsListening = false;
        }
    }

    /**
     * Start listening for Location updates for a single View
     * 
     * @param viewListener Destination View listener
     * @return true is listen request was successfull
     */
    public boolean viewStartListening(ViewLocationListener viewListener)
    {
        boolean result = false;
        // A listener already in the list is refused, so each view gets one callback per update and
        // a repeated call returns false.
        if (mLocationListener != null && mLocationManager != null && viewListener != null && mViewListenerList != null && !mViewListenerList.contains(viewListener)) {
            // If I am already listening to LocationProvider then I can only add this to the events list
            if (mIsListening) {
                mViewListenerList.add(viewListener);
                result = true;
            } else {
                // Start listening, get the best (most accurate) provider available
                String locationProvider = getBestLocationProvider();
                if (StringUtil.isNullOrEmpty(locationProvider) == false) {
                    // Zero minimum time and zero minimum distance ask for every update the
                    // provider produces. This single registration is shared by all later views.
                    mLocationManager.requestLocationUpdates(locationProvider, 0, 0, mLocationListener);
                    mIsListening = true;
                    mViewListenerList.add(viewListener);
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Internal Stop listening for Location updates (Unregister me if I am listening)
     */
    private void stopListening()
    {
        if (mLocationListener != null && mLocationManager != null && mIsListening) {
            mLocationManager.removeUpdates(mLocationListener);
            mIsListening = false;
        }
    }

    /**
     * Stop delivering location event to destroyed View
     * 
     * @param viewListener Source View listener
     */
    public void viewStopListening(ViewLocationListener viewListener)
    {
        if (mViewListenerList != null) {
            if (viewListener != null) {
                mViewListenerList.remove(viewListener);
            }

            // The system registration is dropped only after the last view has gone; a null
            // argument just runs this check.
            if (mViewListenerList.size() == 0) {
                stopListening();
            }
        }
    }

    /**
     * Get the most accurate Location provider that is available on the Device
     * 
     * @return Most accurate Location provider (name)
     */
    public String getBestLocationProvider()
    {
        String result = null;
        if (mLocationManager != null) {
            // A new default criteria for Location
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            criteria.setAltitudeRequired(false);
            criteria.setBearingRequired(false);
            criteria.setCostAllowed(true);
            criteria.setPowerRequirement(Criteria.POWER_LOW);
            // Passing true limits the choice to enabled providers, and null comes back when none
            // match; callers treat null or empty as "cannot listen".
            result = mLocationManager.getBestProvider(criteria, true);
        }
        return result;
    }

    /**
     * Check if any providers are available. (Wifi, Cell, GPS)
     * @return true if no enabled location provider matches the criteria
     */
    public boolean isAllLocationProvidersDisabled()
    {
        boolean hasNoLocationProviders = true;
        String locationProvider = getBestLocationProvider();
        if (StringUtil.isNullOrEmpty(locationProvider) == false) {
            hasNoLocationProviders = false;
        }

        return hasNoLocationProviders;
    }

    /**
     * Determine if this location is better
     */
    private boolean isBetterLocation(Location location, Location currentBestLocation)
    {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Compare the age of the two locations
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // TWO_MINUTES is 120000 ms. A fix at 10:00:00 against a best fix from 09:57:30 gives a
            // delta of 150000, which wins regardless of accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            // A location more than two minutes newer is better, one more than two minutes older is worse
            if (isSignificantlyNewer) {
                isBetter = true;
            } else if (isSignificantlyOlder) {
                isBetter = false;
            } else {

                // getAccuracy is a radius in metres, so smaller is better. The difference is
                // truncated toward zero: 25.9 against 25.2 gives 0, which counts as neither more
                // nor less accurate.
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // A fix of 250 m against a best of 20 m gives 230, which is over the 200 limit and
                // always rejected. A fix of 120 m gives 100 and is kept only if it is newer and
                // from the same provider.
                boolean isSignificantlyLessAccurate = accuracyDelta > ACURACY_THRESHOLD;

                // Check if the both locations are from the same provider and if newer and not less accurate
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Inside the two-minute window a more accurate fix wins even when it is older.
                if (isMoreAccurate) {
                    // Newer location is better in accuracy
                    isBetter = true;
                } else if (isNewer && !isLessAccurate) {
                    // Newer location is ok in accuracy and within threshold
                    isBetter = true;
                } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
                    // Newer, not significantly less accurate and from the same provider
                    isBetter = true;
                }
            }
        }
        return isBetter;
    }

    /**
     * Checks whether two providers are the same Or not
     */
    private boolean isSameProvider(String provider1, String provider2)
    {
        boolean isSame = true;
        if (provider1 == null) {
            // Two null providers count as the same provider.
            isSame = provider2 == null;
        } else {
            isSame = provider1.equals(provider2);
        }
        return isSame;
    }

    /**
     * Definition for all the locationListeners in the app
     */
    public interface ViewLocationListener
    {
        /**
         * Notification when a new location has been found
         */
        public void onLocationChange(Location location);
    }

    public class AIMLocationListener implements LocationListener
    {
        @Override
        public void onLocationChanged(Location location)
        {
            // Views receive the best location kept so far, not necessarily the one just delivered,
            // so the same fix can be sent again.
            if (isBetterLocation(location, mBestLocationAvailable)) {
                mBestLocationAvailable = location;
            }

            // Views must not add or remove themselves from inside onLocationChange, because this
            // list is being iterated.
            for (ViewLocationListener listener : mViewListenerList) {
                if (listener != null) {
                    // Currently a brute force implementation
                    listener.onLocationChange(mBestLocationAvailable);
                }
            }
        }

        @Override
        public void onProviderDisabled(String provider)
        {
        }

        @Override
        public void onProviderEnabled(String provider)
        {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras)
        {
        }
    }
}
