/*
 * Read-only record of a user action: a type, an id and, in the four-argument form, a count and
 * extra text. No setters exist, so the values are fixed at construction.
 */
package com.garrobex.mobile.data;

public class ActionInfo {
    private String mType;
    private String mId;
    private int mCount;
    private String mAdditional;

    /**
     * Defaults the type to "click", leaving count at 0 and the extra text null.
     */
    public ActionInfo(String id) {
        super();
        mType = "click";
        mId = id;
    }

    /**
     * Leaves count at 0 and the extra text null; only the four-argument constructor sets them.
     */
    public ActionInfo(String type, String id) {
        super();
        mType = type;
        mId = id;
    }

    public ActionInfo(String type, String id, int count, String addition) {
        super();
        mType = type;
        mId = id;
        mCount = count;
        mAdditional = addition;
    }

    public String getType() {
        return mType;
    }

    public String getId() {
        return mId;
    }

    public int getCount() {
        return mCount;
    }

    public String getAdditional() {
        return mAdditional;
    }

}
