/*
 * Parses a location's stats object into a first-visit stat and two ranked lists, top visitors and
 * top photographers; each entry pairs a user with a visit. Both lists start empty and stay empty
 * when their key is absent, so callers never get null lists.
 */
package com.garrobex.mobile.data.lifestream;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamLocationStats {

    LifestreamUserLocationStat mUserLocationStat;
    private List<LifestreamUserLocationStat> mTopVisitors = new ArrayList<LifestreamUserLocationStat>();
    private List<LifestreamUserLocationStat> mTopPhotographers = new ArrayList<LifestreamUserLocationStat>();

    public LifestreamLocationStats(JSONObject statsData) throws JSONException { //NOPMD

        JSONObject data;

        // User Stats for this Location
        data = statsData.optJSONObject("firstVisited");
        // When "firstVisited" is missing or not an object, mUserLocationStat stays null.
        if (data != null) {
            mUserLocationStat = new LifestreamUserLocationStat(data);
        }

        // has() only checks that the key is present. getJSONArray then throws JSONException if the
        // value is not an array, and getJSONObject throws if any element is not an object, which
        // aborts the whole parse. Entries keep the array's order.
        if (statsData.has("topVisitors")) {

            JSONArray ja = statsData.getJSONArray("topVisitors");
            int num = ja.length();
            for (int i = 0; i < num; i++) {
                JSONObject jo = ja.getJSONObject(i);
                LifestreamUserLocationStat resp = new LifestreamUserLocationStat(jo);
                mTopVisitors.add(resp);
            }
        }

        if (statsData.has("topPhotographers")) {

            JSONArray ja = statsData.getJSONArray("topPhotographers");
            int num = ja.length();
            for (int i = 0; i < num; i++) {
                JSONObject jo = ja.getJSONObject(i);
                LifestreamUserLocationStat resp = new LifestreamUserLocationStat(jo);
                mTopPhotographers.add(resp);
            }
        }

    }

    public LifestreamUserLocationStat getUserLocationStat() {
        return mUserLocationStat;
    }

    /**
     * Returns the internal list itself, so a caller's changes show up in later calls and in the
     * other getter's owner.
     */
    public List<LifestreamUserLocationStat> getTopVisitors() {
        return mTopVisitors;
    }

    public List<LifestreamUserLocationStat> getTopPhotographers() {
        return mTopPhotographers;
    }

}
