/*
 * Holds one user's identity on a linked service: id, display name, icon and profile URLs, and the
 * service name, display name, icon and account fields. The JSON constructor fills all of them. The
 * id-only constructor leaves the rest null until setDisplayName or setService is called.
 */
package com.garrobex.mobile.data.lifestream;

import com.garrobex.mobile.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamUser {

    private String mAimId;
    private String mBuddyIconUrl;
    private String mDisplayName;
    private String mProfileUrl;
    private String mService;
    private String mServiceDisplayName;
    private String mServiceIconUrl;
    private String mServiceUser;
    private String mServiceUserName;

    public LifestreamUser(JSONObject userData) throws JSONException {

        mAimId = userData.optString("aimId");
        // The JSON key "buddyIcon" fills mBuddyIconUrl, just as "serviceIcon" fills
        // mServiceIconUrl.
        mBuddyIconUrl = userData.optString("buddyIcon");
        mDisplayName = userData.optString("displayName");
        mProfileUrl = userData.optString("profileUrl");
        mService = userData.optString("service");
        mServiceDisplayName = userData.optString("serviceDisplayName");
        mServiceIconUrl = userData.optString("serviceIcon");
        mServiceUser = userData.optString("serviceUser");
        mServiceUserName = userData.optString("serviceUserName");

    }
    

    /**
     * Because mServiceUser stays null and mService is null unless setService is called,
     * getUserIconId on an object built here passes null arguments.
     */
    public LifestreamUser(String aimId) {
        mAimId = aimId;
    }

    public String getAimId() {
        return mAimId;
    }

    public String getBuddyIconUrl() {
        return mBuddyIconUrl;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public String getProfileUrl() {
        return mProfileUrl;
    }

    public String getService() {
        return mService;
    }

    public String getServiceDisplayName() {
        return mServiceDisplayName;
    }

    public String getServiceIconUrl() {
        return mServiceIconUrl;
    }

    public String getServiceUser() {
        return mServiceUser;
    }

    public String getServiceUserName() {
        return mServiceUserName;
    }

    public String getUserIconId() {
        // Passes the service user first and the service second; keep that order if either argument
        // changes.
        return Utils.getUserIconId(mServiceUser, mService);
    }

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public void setService(String service) {
        this.mService = service;
    }

}
