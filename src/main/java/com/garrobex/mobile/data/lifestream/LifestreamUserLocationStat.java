/*
 * Pairs a user with a visit record for one location stat; each part is built from an optional
 * nested object and left null when that object is absent. The location stats lists build one of
 * these per array entry, and the first-visit stat is one as well.
 */
package com.garrobex.mobile.data.lifestream;

import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamUserLocationStat {

    private LifestreamUser mUser;
    private LifestreamVisitInfo mVisitInfo;

    public LifestreamUserLocationStat(JSONObject stat) throws JSONException { //NOPMD
        JSONObject data;

        data = stat.optJSONObject("user");
        if (data != null) {
            mUser = new LifestreamUser(data);
        }

        data = stat.optJSONObject("visit");
        if (data != null) {
            mVisitInfo = new LifestreamVisitInfo(data);
        }

    }

    public LifestreamUser getUser() {
        return mUser;
    }

    public LifestreamVisitInfo getVisitInfo() {
        return mVisitInfo;
    }

}
