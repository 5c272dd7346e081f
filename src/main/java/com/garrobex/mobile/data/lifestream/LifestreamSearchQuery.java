/*
 * Carries the parameters of one search. The terms, filter types and two inclusion flags are fixed
 * at construction. Language, tags, geographic point and radius, the paging anchor and the stats
 * flag are optional and set afterwards. Unset geography is held as NaN rather than 0, so a point
 * at 0,0 stays distinct from no point.
 */
package com.garrobex.mobile.data.lifestream;

public class LifestreamSearchQuery {

    private String mSearchTerms;
    /**
     * These defaults have no setter here, so every query carries them unchanged: comments
     * included, max comments -1, 25 items per member, self included, and most-frequent 0.
     */
    private boolean mIncludeComments = true;
    private int mMaxComments = -1;
    private int mMaxItemsPerMember = 25;
    private String mLanguage;
    private double mLat;
    private double mLon;
    private double mRadius;
    private String mTags;
    private boolean mIncludeSelf = true;
    private int mMostFrequent = 0;
    private boolean mIncludeFirstTime = false;
    private boolean mIncludeMiniUserDetails = false;
    private String[] mFilterTypes;

    private String mBeforeActivityId;
    private boolean mIncludeStats = false;

    public LifestreamSearchQuery(String searchTerms, String[] filterTypes, boolean includeFirstTime,
            boolean includeMiniUserDetails) {
        super();
        // NaN marks the coordinates and radius as unset. Because NaN == NaN is false, callers must
        // test with Double.isNaN rather than compare against a value.
        mLat = Double.NaN;
        mLon = Double.NaN;
        mRadius = Double.NaN;
        mSearchTerms = searchTerms;
        // The array is stored as passed, so later changes the caller makes to it show up in
        // getFilterTypes.
        mFilterTypes = filterTypes;
        mIncludeFirstTime = includeFirstTime;
        mIncludeMiniUserDetails = includeMiniUserDetails;
    }

    public String getSearchTerms() {
        return mSearchTerms;
    }

    public String[] getFilterTypes() {
        return mFilterTypes;
    }

    public boolean isIncludeComments() {
        return mIncludeComments;
    }

    public int getMaxComments() {
        return mMaxComments;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public void setLanguage(String language) {
        mLanguage = language;
    }

    public int getMaxItemsPerMember() {
        return mMaxItemsPerMember;
    }

    public boolean isIncludeSelf() {
        return mIncludeSelf;
    }

    public int getMostFrequent() {
        return mMostFrequent;
    }

    public boolean isIncludeFirstTime() {
        return mIncludeFirstTime;
    }

    public boolean isIncludeMiniUserDetails() {
        return mIncludeMiniUserDetails;
    }

    public String getTags() {
        return mTags;
    }

    public void setTags(String tags) {
        mTags = tags;
    }

    public double getLat() {
        return mLat;
    }

    /**
     * Setting only some of lat, lon and radius leaves the others NaN; nothing here checks that
     * they are set together.
     */
    public void setLat(double lat) {
        this.mLat = lat;
    }

    public double getLon() {
        return mLon;
    }

    public void setLon(double lon) {
        this.mLon = lon;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double radius) {
        this.mRadius = radius;
    }

    public String getBeforeActivityId() {
        return mBeforeActivityId;
    }

    /**
     * Stays null unless set.
     */
    public void setBeforeActivityId(String beforeActivityId) {
        mBeforeActivityId = beforeActivityId;
    }

    public boolean includeStats() {
        return mIncludeStats;
    }

    public void setIncludeStats(boolean includeStats) {
        mIncludeStats = includeStats;
    }


}
