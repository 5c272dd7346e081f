/*
 * Parses a GET_LOCATION_RESULT response into one LifestreamLocation read from the response's
 * location key.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.aim.events.BaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetLocationEvent extends BaseEvent {

	public static final String GET_LOCATION_RESULT = "getLocationResult";
	
	private LifestreamLocation mLocation;

	public LifestreamGetLocationEvent(JSONObject dataObject) throws JSONException
	{
		super(GET_LOCATION_RESULT);
		
		// dataObject must not be null. A missing location key, or one that is not an object,
		// leaves mLocation null instead of throwing.
		JSONObject json = dataObject.optJSONObject("location");
		if (json != null) {
			mLocation = new LifestreamLocation(json);
		}
	}

	public LifestreamLocation getLocation()
	{
		return mLocation;
	}
}
