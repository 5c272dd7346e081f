/*
 * Opens the location lifestream for a location chosen in the user details panel, passing the
 * location's fields as intent extras. The visit and visitor counts are sent as strings, and a
 * count of zero or less becomes an empty string.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Context;
import android.content.Intent;

import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.ui.LifestreamUserDetailsBase;

public class LifestreamUserDetails extends LifestreamUserDetailsBase {

	public LifestreamUserDetails(Context c) {
		super(c);
	}

    /** Launches Location Lifestream*/
	@Override
	protected void launchLocationLifestream(LifestreamLocation location) 
	{
        Intent locationIntent = new Intent(mContext, LocationLifestreamActivity.class);
        
        locationIntent.putExtra("locationId", location.getId());
        String value = "";
        // For example, 3 visits are sent as "3", while 0 visits are sent as "".
        if (location.getVisits() > 0) value = String.valueOf(location.getVisits());
        locationIntent.putExtra("locationVisitCount", value);
        value = "";
        if (location.getUniques() > 0) value = String.valueOf(location.getUniques());
        locationIntent.putExtra("locationVisitorCount", value);
        locationIntent.putExtra("locationName", location.getName());
        locationIntent.putExtra("locationBuddyName", location.getBuddyName());
        locationIntent.putExtra("locationDescription", location.getDescription());
        locationIntent.putExtra("locationAddress", location.getAddress());
        mContext.startActivity(locationIntent);
	}
}
