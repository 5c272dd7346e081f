/*
 * Holds account counters and settings from one JSON record: allowed, blocked, buddy, ignored,
 * update and watcher counts, plus mode, privacy and SMS number strings. All values are read once
 * in the constructor and exposed read-only.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamMyInfo {

    /**
     * This is a public key name for callers; the constructor here never reads it.
     */
    public static final String STATUS_CODE = "statusCode";

    private int mAllowedCount;
    private int mBlockedCount;
    private int mBuddyCount;
    private int mIgnoredCount;
    private String mPdMode;
    private String mPrivacySettings;
    private String mSmsNumber;
    private int mUpdateCount;
    private int mWatcherCount;

    /**
     * optInt and optString never throw for missing keys. An absent count therefore reads as 0 and
     * an absent string as empty, and a real count of 0 cannot be told apart from a missing one.
     */
    public LifestreamMyInfo(JSONObject myInfoData) throws JSONException {
        mAllowedCount = myInfoData.optInt("allowedCount");
        mBlockedCount = myInfoData.optInt("blockedCount");
        mBuddyCount = myInfoData.optInt("buddyCount");
        mIgnoredCount = myInfoData.optInt("ignoredCount");
        mPdMode = myInfoData.optString("pdMode");
        mPrivacySettings = myInfoData.optString("privacySettings");
        mSmsNumber = myInfoData.optString("smsNumber");
        mUpdateCount = myInfoData.optInt("updateCount");
        mWatcherCount = myInfoData.optInt("watcherCount");
    }

    public int getUpdateCount() {
        return mUpdateCount;
    }

    public String getPrivacySettings() {
        return mPrivacySettings;
    }

    public int getBuddyCount() {
        return mBuddyCount;
    }

    public int getWatcherCount() {
        return mWatcherCount;
    }

    public String getSmsNumber() {
        return mSmsNumber;
    }

    public String getPdMode() {
        return mPdMode;
    }

    public int getAllowedCount() {
        return mAllowedCount;
    }

    public int getBlockedCount() {
        return mBlockedCount;
    }

    public int getIgnoredCount() {
        return mIgnoredCount;
    }

}
