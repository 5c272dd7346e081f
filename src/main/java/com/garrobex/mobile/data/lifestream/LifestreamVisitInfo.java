/*
 * Holds one visit summary parsed from a JSON object: visit and photo counts, first and last visit
 * times, and a badge name and icon URL, all fixed at construction.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamVisitInfo {
	
	private int mVisits = 0;
	private int mPhotos = 0;
	private long mTimestampLastVisit = 0;
	private long mTimestampFirstVisit = 0;
	
	private String mBadgeIconUrl;
	private String mBadgeName;		
		
	public LifestreamVisitInfo(JSONObject obj) throws JSONException{
		
		mVisits = obj.optInt("visits");
		mPhotos  = obj.optInt("photos");
		long rawTimestamp = obj.optLong("lastVisit");
		// optLong gives 0 for a missing key, so the time stays 0; otherwise it is multiplied by
		// 1000, e.g. 1500 becomes 1500000.
		mTimestampLastVisit = rawTimestamp * 1000;
		mTimestampFirstVisit  = obj.optLong("firstVisit") * 1000;		
		mBadgeIconUrl = obj.optString("badgeIconUrl");
		mBadgeName = obj.optString("badgeName");
	}

	public int getVisits() {
		return mVisits;
	}
	
	public int getPhotos() {
		return mPhotos;
	}
	
	public long getTimestampLastVisit() {
		return mTimestampLastVisit;
	}

	public long getTimestampFirstVisit() {
		return mTimestampFirstVisit;
	}

	public String getBadgeIconUrl() {
		return mBadgeIconUrl;
	}

	public String getBadgeName() {
		return mBadgeName;
	}
}
