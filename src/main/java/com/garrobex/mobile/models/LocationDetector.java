package com.garrobex.mobile.models;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garrobex.mobile.utils.StringUtils;

/**
 * LocationDetector tries to resolve user's current location,
 * and fires a callback function if location is found.
 *
 */

public class LocationDetector {
    /**
     * 10 * 60 * 1000 ms = 600000 ms, so cached fixes older than ten minutes are ignored when
     * expiration is checked.
     */
    private static final long LOCATION_EXPIRATION = 10 * 60 * 1000;

    private Context mContext;
    private MyLocationListener mCurrentLocationListener;
    private LocationManager mLocationManager;

    /**
     * Constructor, creates location detector instance.
     *
     * @param context
     */
    public LocationDetector(Context context) {
        mContext = context;

        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Request current location. This method will try to retrieve the most recent
     * location we might have (interally by Android). If failed, it will use
     * the best available provider to retrieve current location.
     * In order to use this method, ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION
     * or both permissions must be set in AndroidManifest.
     *
     * @param listener      Callback method to invoke with location data when
     * 					    location has been resolved.
     */
    public void requestCurrentLocation(OnLocationDetectedListener listener) {
        // Any exception, for example a SecurityException when location permission is missing, ends
        // with the callback receiving null.
        try {
            // First try to fetch most recent location. This should be
            // already resolved by Android.
            final Location location = getLastKnownLocation(true); 

            if (location != null) {
                // With a fresh cached fix, the listener is called before this method returns.
                // Otherwise it is called later from MyLocationListener.
                fireLocationDetected(listener, location);
            } else {
                final String provider = getBestLocationProvider();

                // If not available, will rely on next the best resolution provider
                if (!StringUtils.isNullOrEmpty(provider)) {
                    // Kill any existing "search" operation
                    stopLocationDetection();

                    // Request current location.
                    mCurrentLocationListener = new MyLocationListener(listener);
                    // 360000 ms is 6 minutes and 10000 m is 10 km. Only the first update is used,
                    // because onLocationChanged unregisters the listener.
                    mLocationManager.requestLocationUpdates(provider,
                                                            360000, // minimum time interval between location updates, in milliseconds
                                                            10000,  // minimum distance between location updates, in meters
                                                            mCurrentLocationListener);
                } else {
                    fireLocationDetected(listener, null);
                }
            }
        } catch (Exception e) {
            fireLocationDetected(listener, null);
        }
    }

    /**
     * Stops location detection activity that is underway, if any.
     */
    public void stopLocationDetection() {
        if (mCurrentLocationListener != null) {
            // Any earlier request is cancelled here, and its listener never receives a callback.
            mLocationManager.removeUpdates(mCurrentLocationListener);
            mCurrentLocationListener = null;
        }
    }

    /**
     * Retrieves most recent (last known) location that android
     * has cached for later retrieval by this application.
     *
     * @param checkExpiration
     *        If true, will treat any location older than
     *        LOCATION_EXPIRATION as non-existent and return null;
     *        If false, will return most recent location.
     * @return
     *        cached location if available; otherwise null
     */
    public Location getLastKnownLocation(boolean checkExpiration) {
    	final long currentTime = System.currentTimeMillis();

    	// First try to get location from GPS as it is generally more accurate
    	Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

    	// If we have a location, check if it hasn't expired if we do have to worry about that
    	if (location != null && checkExpiration) {
    		final long locationTime = location.getTime();
    		if (currentTime - locationTime > LOCATION_EXPIRATION) {
    			location = null;
    		}
    	}

    	// If location not available from GPS or GPS location has expired, try from Network
    	if (location == null) {
    		// If not located, check cached location from network
    		location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

    		// If we have a location, determine if we do care about expiration and if we do
    		// check whether this location hasn't expired.
    		if (location != null && checkExpiration) {
    			final long locationTime = location.getTime();
    			if (currentTime - locationTime > LOCATION_EXPIRATION) {
    				location = null;
    			}
    		}
    	}

        return (location);
    }

    /**
     * Fires appropriate callback to indicate location detection has finished.
     *
     * @param listener        Callback to use.
     * @param location        Current location. Can be null if location
     *                        could not be resolved.
     */
    private void fireLocationDetected(OnLocationDetectedListener listener,
            Location location) {
        if (listener != null) {
            listener.OnLocationDetected(location);
        }
    }

    /**
     * @return best location provider available, or null
     * if none currently available.
     */
    private String getBestLocationProvider() {
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        // Passing true limits the choice to enabled providers, so null here means none is enabled.
        return mLocationManager.getBestProvider(criteria, true);
    }

    /**
     * Callback interface for location detection activity.
     */
    public interface OnLocationDetectedListener {
        public void OnLocationDetected(Location location);
    }

    /**
     * Location listener implementation for detecting current location.
     */
    private class MyLocationListener implements LocationListener {
        private OnLocationDetectedListener mListener;

        public MyLocationListener(OnLocationDetectedListener listener) {
            mListener = listener;
        }

        public void onLocationChanged(Location location) {
            // Unregistering first makes sure each request delivers at most one location to its
            // listener.
            stopLocationDetection();
            fireLocationDetected(mListener, location);
        }

        public void onProviderDisabled(String provider) {
        }

        public void onProviderEnabled(String provider) {
        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    }
}
