/*
 * Delivers one android.location.Location under the fixed LOCATION_DETECTION_RESULT type. It is set
 * once in the constructor and is null if the caller passes null.
 */
package com.garrobex.mobile.aim.events;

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
