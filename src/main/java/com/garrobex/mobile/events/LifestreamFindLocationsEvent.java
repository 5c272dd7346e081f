/*
 * Delivers a location search result as a FIND_LOCATIONS_RESULT event. It is built either from an
 * Error or from a response object that LifestreamFindLocationsResult parses.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamFindLocationsResult;
import com.garrobex.mobile.aim.events.BaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamFindLocationsEvent extends BaseEvent {

	public static final String FIND_LOCATIONS_RESULT = "findLocationsResult";
	private Error mError;
	private LifestreamFindLocationsResult mLifestreamFindLocationsResult;
	private long mTimestamp;

	/**
	 * The error path leaves the timestamp at 0 and the result null.
	 */
	public LifestreamFindLocationsEvent(Error err)
	{
		super(FIND_LOCATIONS_RESULT);
		mError = err;
	}

	/**
	 * Records the creation time in milliseconds before parsing. A null dataObject leaves the
	 * result null without raising an error.
	 */
	public LifestreamFindLocationsEvent(JSONObject dataObject) throws JSONException
	{
		super(FIND_LOCATIONS_RESULT);
		mTimestamp = System.currentTimeMillis();
		if (dataObject != null)
		{
			mLifestreamFindLocationsResult = new LifestreamFindLocationsResult(dataObject);
		}
	}
	
	public LifestreamFindLocationsResult getLifestreamFindLocationsResult() {
		return mLifestreamFindLocationsResult;
	}
   
    public long getTimestamp()
    {
        return mTimestamp;
    }
    
    public void setError(Error err) {
		mError = err;
	}

	public Error getError() {
		return mError;
	}
}
