/*
 * Pairs a location with the user's visit to it, parsed from optional "location" and "visit"
 * objects. Either part is null when its key is missing or not an object, so callers must check
 * both getters.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamUserLocationInfo {

    private LifestreamLocation mLocation;
    private LifestreamVisitInfo mVisit;

    public LifestreamUserLocationInfo(JSONObject lifestreamUserLocationInfoData) throws JSONException {
        JSONObject data;
        
        data = lifestreamUserLocationInfoData.optJSONObject("location");
        if (data != null) {
            mLocation = new LifestreamLocation(data);
        }
        
        data = lifestreamUserLocationInfoData.optJSONObject("visit");
        if (data != null) {
            mVisit = new LifestreamVisitInfo(data);
        }

    }

    // Wraps a given location without visit info
    public LifestreamUserLocationInfo(LifestreamLocation location) {
        mLocation = location;
    }
    
    public LifestreamLocation getLocation() {
        return mLocation;
    }

    public LifestreamVisitInfo getVisit() {
        return mVisit;
    }

}
