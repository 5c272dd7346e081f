/*
 * Turns one status-data JSON object into fields that are read back through plain getters and never
 * changed afterwards. A null object is accepted and leaves every field at its Java default: a null
 * list, zero counts, null ids and 0.0 coordinates. Apart from that case, only reading the media id
 * array can throw JSONException.
 */
package com.garrobex.mobile.aim.data.lifestream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the statusData tag for a Lifestream activity status
 * This is individual to each activity.
 * 
 */
public class LifestreamStatusData {

	/**
	 * Stays null when the input is null or has no media id array, so callers must null-check
	 * getMediaIds. An empty array gives an empty list.
	 */
	private ArrayList<String> mMediaIds = null;

	private int mNumComments;

	private String mActivityId;
	private int mNumMediaIds;
	private String mLocationId;
	private double mLat;
	private double mLon;

	private static final String MEDIA_IDS = "mediaIds";
	private static final String NUM_COMMENTS = "numComments";
	private static final String ACTIVITY_ID = "activityId";
	private static final String NUM_MEDIA_IDS = "numMediaIds";
	private static final String LOCATION_ID = "locationId";
	private static final String LAT = "lat";
	private static final String LON = "lon";

	public LifestreamStatusData(JSONObject lifestreamStatusData)
			throws JSONException {

		if (lifestreamStatusData != null) {

			JSONArray media = lifestreamStatusData.optJSONArray(MEDIA_IDS);

			if (media != null) {
				if (mMediaIds == null) {
					mMediaIds = new ArrayList<String>();
				}
				// Each element is read with getString, so a failure here aborts construction.
				for (int i = 0; i < media.length(); i++) {
					mMediaIds.add(media.getString(i));
				}
			}

			mNumComments = lifestreamStatusData.optInt(NUM_COMMENTS);
			mActivityId = lifestreamStatusData.optString(ACTIVITY_ID);
			// Read on its own and never checked against the size of the parsed media id list.
			mNumMediaIds = lifestreamStatusData.optInt(NUM_MEDIA_IDS);
			mLocationId = lifestreamStatusData.optString(LOCATION_ID);
			// When lat or lon is missing, optDouble gives NaN here. A null input object instead
			// leaves 0.0.
			mLat = lifestreamStatusData.optDouble(LAT);
			mLon = lifestreamStatusData.optDouble(LON);
		}

	}

	public String getActivityId() {
		return mActivityId;
	}

	public int getNumMediaIds() {
		return mNumMediaIds;
	}

	public ArrayList<String> getMediaIds() {
		return mMediaIds;
	}

	public int getNumComments() {
		return mNumComments;
	}

	public String getLocationId() {
		return mLocationId;
	}

	public double getLatitude() {
		return mLat;
	}

	public double getLongitude() {
		return mLon;
	}

}
