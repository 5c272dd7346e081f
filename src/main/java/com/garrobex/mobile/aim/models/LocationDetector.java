/*
 * Provides one device location to a caller's callback. A recent cached fix is returned at once;
 * otherwise updates are requested from the best enabled low-power coarse provider, and the first
 * fix is delivered before updates stop. requestCurrentLocation() and the inner listener share
 * mCurrentLocationListener, so only one request is pending at a time. The callback gets null when
 * no provider is available or the request throws.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.garrobex.mobile.core.util.StringUtil;

public class LocationDetector {
    
    public interface OnLocationDetectedListener {
        public void OnLocationDetected(Location location);
    }
    
    private Context mContext;
    private LocationManager mLocationManager;
    private MyLocationListener mCurrentLocationListener;
    
    /**
     * A cached fix older than this (600,000 ms) counts as stale whenever the expiration check is
     * on.
     */
    private final static long LOCATION_EXPIRATION = 1000 * 60 * 10; // 10 min
    
    public LocationDetector(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }
    
    public void requestCurrentLocation(OnLocationDetectedListener listener) {
        try {
            Location location = getLastKnownLocation(true);
            if (location == null) {
                String provider = getBestLocationProvider();
                if (!StringUtil.isNullOrEmpty(provider)) {
                    // Cancels any earlier pending request, whose callback then never fires.
                    stopLocationDetection();
                    mCurrentLocationListener = new MyLocationListener(listener);
                    // Requests updates no more often than every 360,000 ms and only after at least
                    // 10,000 metres of movement; only the first fix matters, because the listener
                    // unregisters when it arrives.
                    mLocationManager.requestLocationUpdates(provider, 1000 * 60 * 6,
                            10 * 1000, mCurrentLocationListener);
                } else {
                    fireLocationDetected(listener, null);
                }
            } else {
                fireLocationDetected(listener, location);
            }
        } catch (Exception e) {
            // Any exception, such as a missing location permission, still ends in a single
            // callback, with null.
            fireLocationDetected(listener, null);
        }
    }
    
    public void stopLocationDetection() {
        if (mCurrentLocationListener != null) {
            mLocationManager.removeUpdates(mCurrentLocationListener);
            mCurrentLocationListener = null;
        }
    }
    
    /**
     * Tries GPS first and then the network provider. With checkExpiration, a fix older than 10
     * minutes is dropped: for example, an 11-minute-old GPS fix falls through to the network fix,
     * and the result is null if that one is stale or absent too.
     */
    public Location getLastKnownLocation(boolean checkExpiration) { 
        long currentTime = System.currentTimeMillis();
        Location location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if ((location != null) && (checkExpiration)) {
            long locationTime = location.getTime();
            if ((currentTime - locationTime) > LOCATION_EXPIRATION) {
                location = null;
            }
        }
        if (location == null) {
            location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if ((location != null) && (checkExpiration)) {
                long locationTime = location.getTime();
                if ((currentTime - locationTime) > LOCATION_EXPIRATION) {
                    location = null;
                }
            }
        }
        return location;
    }
    
    private void fireLocationDetected(OnLocationDetectedListener listener, Location location) {
        if (listener != null) {
            listener.OnLocationDetected(location);
        }
    }
    
    private String getBestLocationProvider() {
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        // Passes enabledOnly as true, so only an enabled provider or null comes back; null leads
        // to an immediate null callback.
        return mLocationManager.getBestProvider(criteria, true);
    }
    
    private class MyLocationListener implements LocationListener {
        
        private OnLocationDetectedListener mListener;
        
        public MyLocationListener(OnLocationDetectedListener listener) {
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            // Unregisters before calling back, so each request delivers at most one location.
            stopLocationDetection();
            fireLocationDetected(mListener, location);
        }

        @Override
        public void onProviderDisabled(String provider) {
            // nothing to do here
        }

        @Override
        public void onProviderEnabled(String provider) {
            // nothing to do here
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            // nothing to do here
        }
    }
}
