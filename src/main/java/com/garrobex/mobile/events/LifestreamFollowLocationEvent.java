/*
 * Reports whether a request to follow or unfollow a location succeeded, carrying the location's id
 * and name back to listeners. The type constant tells which of the two operations the event
 * answers.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.aim.events.BaseEvent;

public class LifestreamFollowLocationEvent extends BaseEvent
{
    public static final String FOLLOW_LOCATION_RESULT       = "followLocationResult";
    public static final String UNFOLLOW_LOCATION_RESULT     = "unfollowLocationResult";

    private boolean mSucceeded;
    private String  mLocationId;
    private String  mLocationName;
    
    /**
     * All fields are fixed here and there are no setters, so the event cannot be changed after
     * construction.
     */
    public LifestreamFollowLocationEvent(String type, boolean succeeeded, String locationId, String locationName)
    {
        super(type);
        mSucceeded = succeeeded;
        mLocationId = locationId;
        mLocationName = locationName;
    }

    public boolean getSucceeded()
    {
        return mSucceeded;
    }
    
    public String getLocationId() 
    {
    	return mLocationId;
    }

    public String getLocationName() 
    {
    	return mLocationName;
    }

}
