/*
 * Carries a list of a user's location records for either visited or followed locations, with the
 * type constant saying which. The list is never null, because both constructors create it. The
 * JSON constructor then fills it from the response's visits array.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamUserLocationInfo;
import com.garrobex.mobile.aim.events.BaseEvent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetLocationsEvent extends BaseEvent {

	public static final String GET_LOCATIONS_VISITED_RESULT = "getLocationsVisitedResult";
	public static final String GET_LOCATIONS_FOLLOWING_RESULT = "getLocationsFollowingResult";
	private List<LifestreamUserLocationInfo> mUserLocationsInfo;
	private long mTimestamp;

	/**
	 * Leaves the list empty and the timestamp at 0, for a result that carries no data.
	 */
	public LifestreamGetLocationsEvent(String type)
	{
		super(type);
		mUserLocationsInfo = new ArrayList<LifestreamUserLocationInfo>();
	}
	
	public LifestreamGetLocationsEvent(String type, JSONObject dataObject) throws JSONException
	{
		super(type);
		mUserLocationsInfo = new ArrayList<LifestreamUserLocationInfo>();
		// Records the creation time in milliseconds. A null dataObject or a missing visits key
		// still yields an empty list with a timestamp.
		mTimestamp = System.currentTimeMillis();
		if (dataObject != null)
		{
			JSONArray jsonArr = dataObject.optJSONArray("visits");
			if (jsonArr != null) {
				int len = jsonArr.length();
				for (int i=0; i<len; i++)
				{
					// getJSONObject throws JSONException for an entry that is not an object, so
					// one bad entry fails the whole constructor.
					LifestreamUserLocationInfo item = new LifestreamUserLocationInfo(jsonArr.getJSONObject(i));
					mUserLocationsInfo.add(item);
				}
			}
		}
	}
	
	public List<LifestreamUserLocationInfo> getLifestreamUserLocationsInfo()
	{
		return mUserLocationsInfo;
	}
	
	public long getTimestamp()
    {
        return mTimestamp;
    }
}
