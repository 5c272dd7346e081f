/*
 * Holds one place as read from a JSON location record: address parts, coordinates, distance,
 * score, visit counts, an optional nested stats block and a source id. The JSON constructor fills
 * every field. The two small constructors fill only an id and a name, or coordinates and a name,
 * and leave the rest null or zero. After construction only the viewed flag and the address-related
 * setters change the object.
 */
package com.garrobex.mobile.data.lifestream;

import com.garrobex.mobile.core.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamLocation {

    /**
     * Neither flag is read from JSON. mViewed changes only through setViewed, and mNotification
     * has no setter here, so it stays false.
     */
    private boolean mNotification = false;
    private boolean mViewed = false;

    private String mId;
    private String mName;

    private String mCategory;
    private String mDescription;
    private String mAddress;
    private String mCity;
    private String mState;
    private String mCountry;
    private String mPhone;
    private String mZip;
    /**
     * These are boxed so they can stay null when a constructor does not supply them; the double
     * getters below unbox them.
     */
    private Double mLat;
    private Double mLon;
    private Double mDistance;
    private int mScore;
    private String mBuddyName;
    private String mLocationIcon;
    private String mLocationUrl;
    private int mVisits;
    private int mUniques;
    private LifestreamLocationStats mStats;
    private String mSourceId;

    /**
     * optString and optInt never throw for a missing key; they give an empty string or 0, so a
     * sparse record still builds. Only the nested stats parse can throw.
     */
    public LifestreamLocation(JSONObject locationData) throws JSONException {

        mId = locationData.optString("id");
        mName = locationData.optString("name");
        mCategory = locationData.optString("category");
        mDescription = locationData.optString("description");
        mAddress = locationData.optString("address");
        mCity = locationData.optString("city");
        mState = locationData.optString("state");
        mCountry = locationData.optString("country");
        mPhone = locationData.optString("phone");
        mZip = locationData.optString("zip");
        mLat = JSONUtil.readDouble(locationData, "lat");
        mLon = JSONUtil.readDouble(locationData, "lon");
        mDistance = JSONUtil.readDouble(locationData, "distance");
        // A missing or non-numeric score, visits or uniques value reads as 0, so 0 cannot be told
        // apart from an absent key.
        mScore = locationData.optInt("score");
        mBuddyName = locationData.optString("buddyName");
        mLocationIcon = locationData.optString("locationIcon");
        mLocationUrl = locationData.optString("locationUrl");
        mVisits = locationData.optInt("visits");
        mUniques = locationData.optInt("uniques");
        mName = locationData.optString("name");

        // The stats block is optional. When it is absent or not an object, mStats stays null and
        // getStats returns null.
        JSONObject statsData = locationData.optJSONObject("stats");
        if (statsData != null) {
            mStats = new LifestreamLocationStats(statsData);
        }

        mSourceId = locationData.optString("sourceId");
    }

    /**
     * Leaves the coordinates and distance null, so getLat, getLon and getDistance must not be
     * called on an object built here.
     */
    public LifestreamLocation(String id, String name) {
        mId = id;
        mName = name;
    }

    /**
     * Builds a location from a point and a label only. mDistance stays null, so getDistance must
     * not be called on it, and getCountry falls back to "US".
     */
    public LifestreamLocation(Double recenterLat, Double recenterLon, String name) {

        mLat = recenterLat;
        mLon = recenterLon;
        mName = name;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getCategory() {
        return mCategory;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getCity() {
        return mCity;
    }

    public String getState() {
        return mState;
    }

    public String getCountry() {
        // The JSON constructor stores an empty string rather than null for a missing country, so
        // this "US" fallback applies only to objects from the other constructors or after
        // setCountry(null).
        String country = "US";
        if (mCountry != null) {
            country = mCountry;
        }
        return country;
    }

    public String getPhone() {
        return mPhone;
    }

    public String getZip() {
        return mZip;
    }

    /**
     * Unboxing a null mLat throws NullPointerException, so call this only when coordinates were
     * set.
     */
    public double getLat() {
        return mLat;
    }

    public double getLon() {
        return mLon;
    }

    public double getDistance() {
        return mDistance;
    }

    public int getScore() {
        return mScore;
    }

    public String getBuddyName() {
        return mBuddyName;
    }

    public String getLocationIcon() {
        return mLocationIcon;
    }

    public String getLocationUrl() {
        return mLocationUrl;
    }

    public int getVisits() {
        return mVisits;
    }

    public int getUniques() {
        return mUniques;
    }

    public LifestreamLocationStats getStats() {
        return mStats;
    }

    public String getSourceId() {
        return mSourceId;
    }

    public boolean isViewed() {
        return mViewed;
    }

    public boolean isNotification() {
        return mNotification;
    }

    public void setViewed(boolean viewed) {
        mViewed = viewed;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public void setAddress(String address) {
        mAddress = address;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public void setState(String state) {
        mState = state;
    }

    public void setCountry(String country) {
        mCountry = country;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

}
