/*
 * Passes an Android Location from location detection to listeners as a LOCATION_DETECTION_RESULT
 * event. The location is stored as given, without any null check.
 */
package com.garrobex.mobile.events;

import android.location.Location;

public class LocationDetectorEvent extends BaseEvent {
	
	public static final String LOCATION_DETECTION_RESULT = "locationDetectionResult";

	private Location mLocation;

	public LocationDetectorEvent(Location location) {
		super(LOCATION_DETECTION_RESULT);
		mLocation = location;
	}
	
	public Location getLocation() {
		return mLocation;
	}
}
