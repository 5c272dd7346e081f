/*
 * Parses a location search response into a list of locations, a flag that more results exist, and
 * an optional reverse-geocoded location. Each part is optional in the JSON, and a missing part
 * leaves false, null or an empty list.
 */
package com.garrobex.mobile.data.lifestream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************
 * 
 * Holds The Location Result Of Lifestream public API
 *********************************************************/
public class LifestreamFindLocationsResult {
	private List<LifestreamLocation> mLocations;
	private boolean mIsMore;
	private LifestreamLocation mReverseGeo;

	public LifestreamFindLocationsResult(JSONObject json) throws JSONException {
		mLocations = new ArrayList<LifestreamLocation>();
		// optBoolean gives false when "isMore" is absent.
		mIsMore = json.optBoolean("isMore");
		
		// Left null when the response has no "reverseGeo" object.
		JSONObject geo = json.optJSONObject("reverseGeo");
		if (geo != null)
			mReverseGeo = new LifestreamLocation(geo);
		
		// A missing "locations" array leaves an empty list, never null; any element that is not an
		// object makes getJSONObject throw.
		JSONArray array = json.optJSONArray("locations");
		if (array != null) {
			int count = array.length();
			for (int i = 0; i < count; i++) {
				LifestreamLocation loc = new LifestreamLocation(array.getJSONObject(i));
				mLocations.add(loc);
			}
		}
	}

	public List<LifestreamLocation> getLocations() {
		return mLocations;
	}

	public boolean isMore() {
		return mIsMore;
	}
	
	public LifestreamLocation getReverseGeo() {
		return mReverseGeo;
	}
}
