/*
 * Holds one trending topic and its count, read from JSON; a missing topic becomes an empty string
 * and a missing count becomes 0.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamTrend {
   
    private String mTopic;
    private int mCount;

    public LifestreamTrend(JSONObject trendData) throws JSONException {

        mTopic = trendData.optString("topic");
        mCount = trendData.optInt("count");
    }

    public String getTopic() {
        return mTopic;
    }

    public int getCount() {
        return mCount;
    }

}
