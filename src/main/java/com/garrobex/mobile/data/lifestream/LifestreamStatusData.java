/*
 * Parses the status record of one posted activity: its id, comment count, attached media ids and
 * their count, location id and coordinates. A null record is accepted and leaves every field at
 * its default.
 */
package com.garrobex.mobile.data.lifestream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamStatusData {

	private static final String MEDIA_IDS = "mediaIds";
	private static final String NUM_COMMENTS = "numComments";
	private static final String ACTIVITY_ID = "activityId";
	private static final String NUM_MEDIA_IDS = "numMediaIds";
	private static final String LOCATION_ID = "locationId";
	private static final String LAT = "lat";
	private static final String LON = "lon";
	
	private ArrayList<String> mMediaIds;
	private int mNumComments;
	private String mActivityId;
	private int mNumMediaIds;
	private String mLocationId;
	private double mLat;
	private double mLon;
	
	// constructor
	public LifestreamStatusData(JSONObject lifestreamStatusData) throws JSONException{
		// mMediaIds stays null, not empty, when the record is null or has no "mediaIds" array, so
		// callers of getMediaIds must check for null.
		mMediaIds = null;
		
		if(lifestreamStatusData != null){
			
			JSONArray media = lifestreamStatusData.optJSONArray(MEDIA_IDS);
			if(media != null){
			if(mMediaIds == null)
				mMediaIds = new ArrayList<String>();
			// Ids are added in array order. mNumMediaIds is read from its own key and is not taken
			// from this list's size, so the two can differ.
			for(int count = 0; count < media.length(); count++){
				mMediaIds.add(media.getString(count));
			}	
			
			}
			mNumComments = lifestreamStatusData.optInt(NUM_COMMENTS);
			mActivityId = lifestreamStatusData.optString(ACTIVITY_ID);
			mNumMediaIds = lifestreamStatusData.optInt(NUM_MEDIA_IDS);
			mLocationId = lifestreamStatusData.optString(LOCATION_ID);
			// optDouble gives NaN for a missing key, whereas a null record leaves both coordinates
			// at 0.0.
			mLat = lifestreamStatusData.optDouble(LAT);
			mLon = lifestreamStatusData.optDouble(LON);
		
		}
		
	}
	
	public String getActivityId(){
		return mActivityId;
	}
	
	public int getNumMediaIds(){
		return mNumMediaIds;
	}
	
	public ArrayList<String> getMediaIds(){
		return mMediaIds;
	}
	
	public int getNumComments(){
		return mNumComments;
	}
	
	public String getLocationId(){
		return mLocationId;
	}
	
	public double getLatitude(){
		return mLat;
	}
	
	public double getLongitude(){
		return mLon;
	}
	
	
}
