/*
 * Delivers a received IMServ list with its status; success means a status of exactly 200. The
 * type-only form leaves the list null and success false.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.IMServList;

public class IMServListEvent extends BaseEvent
{
    public static final String LIST_RECEIVED    = "imServListReceived";

    private boolean mSucceeded;

    public IMServList mIMServList;

    public IMServListEvent(String type)
    {
        super(type);
    }

    public IMServListEvent(String type, IMServList imServList, int statusCode, String statusText, int statusDetailCode)
    {
        super(type, statusCode, statusText, statusDetailCode);
        mIMServList = imServList;
        setSucceeded(mStatusCode == 200);
    }

    public IMServList getIMServList()
    {
        return mIMServList;
    }

    /**
     * Replaces the list that getIMServList returns; the field is also public, so it can be
     * replaced directly.
     */
    public void setBuddyList(IMServList imServList)
    {
        mIMServList = imServList;
    }

    public void setSucceeded(boolean succeeded)
    {
        mSucceeded = succeeded;
    }

    public boolean getSucceeded()
    {
        return mSucceeded;
    }
}
