/*
 * Signals the progress and the result of adding or updating a location, carrying the location id
 * involved.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.aim.events.BaseEvent;

public class LifestreamLocationEvent extends BaseEvent
{

    public static final String LOCATION_ADDING      = "locationAdding";
    public static final String ADD_LOCATION_RESULT  = "addLocationResult";
    public static final String LOCATION_UPDATING    = "locationUpdating";
    public static final String UPDATE_LOCATION_RESULT = "updateLocationResult";
    
    private String mLocationId;
    
    public LifestreamLocationEvent(String type, String locationId)
    {
        super(type);
        mLocationId = locationId;
    }

    /**
     * Delegates with a null id, so getLocationId returns null for events built this way.
     */
    public LifestreamLocationEvent(String type)
    {
    	this(type, null);
    }
    
    /**
     * Hands the status code, text and detail code to BaseEvent's matching constructor, and keeps
     * the location id as given.
     */
    public LifestreamLocationEvent(String type, String locationId, int statusCode, String statusText, int statusDetailCode) 
    {
    	super(type, statusCode, statusText, statusDetailCode);
    	mLocationId = locationId;
    }
    
    public String getLocationId() 
    {
    	return mLocationId;
    }
}
