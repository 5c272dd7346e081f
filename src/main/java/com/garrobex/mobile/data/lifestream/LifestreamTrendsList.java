/*
 * Parses one trends snapshot: total count, timestamp, period type and the ordered list of topics.
 * The list starts empty and stays empty when "trends" is missing or is not an array.
 */
package com.garrobex.mobile.data.lifestream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamTrendsList {
    
    /**
     * These are values the "type" field may be compared against; the constructor stores whatever
     * string arrives without checking it against them.
     */
    public static final String TREND_TYPE_HOURLY = "hourly";
    public static final String TREND_TYPE_DAILY = "daily";
    public static final String TREND_TYPE_WEEKLY = "weekly";

    private int mTotalCount;
    private long mTimestamp;
    private String mType;
    private List<LifestreamTrend> mTrends = new ArrayList<LifestreamTrend>();

    public LifestreamTrendsList(JSONObject trendsData) throws JSONException {
        mTotalCount = trendsData.optInt("totalCount");
        mTimestamp = trendsData.optLong("timestamp");
        // For example, 1500000000 seconds becomes 1500000000000 ms. A missing timestamp stays 0.
        mTimestamp *= 1000;  // convert to ms from seconds
        mType = trendsData.optString("type");

        JSONArray trendsList = trendsData.optJSONArray("trends");
        if (trendsList != null) {
            int num = trendsList.length();
            for (int i = 0; i < num; i++) {
                // getJSONObject throws JSONException if an element is not an object, which fails
                // the whole list.
                JSONObject to = trendsList.getJSONObject(i);
                LifestreamTrend trend = new LifestreamTrend(to);
                mTrends.add(trend);
            }
        }
    }

    public int getTotalCount() {
        return mTotalCount;
    }

    public long getTimestamp() {
        return mTimestamp;
    }

    public String getType() {
        return mType;
    }

    public List<LifestreamTrend> getTrends() {
        return mTrends;
    }

}
