/*
 * Delivers a received IMServ member list, marking success only when the status is exactly 200. The
 * type-only form leaves the list null and success false.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.IMServMembersList;

public class IMServMemberListEvent extends BaseEvent
{
    public static final String MEMBERS_LIST_RECEIVED    = "imServListMembmerReceived";

    private boolean mSucceeded;

    /**
     * Public and settable, so the list may be replaced after construction, and success is not
     * recomputed when that happens.
     */
    public IMServMembersList mIMServMemberList;

    public IMServMemberListEvent(String type)
    {
        super(type);
    }

    public IMServMemberListEvent(String type, IMServMembersList imMembers, int statusCode, String statusText, int statusDetailCode)
    {
        super(type, statusCode, statusText, statusDetailCode);
        mIMServMemberList = imMembers;
        setSucceeded(mStatusCode == 200);
    }

    public void setSucceeded(boolean succeeded)
    {
        mSucceeded = succeeded;
    }

    public boolean getSucceeded()
    {
        return mSucceeded;
    }

    public IMServMembersList getIMServMemberList()
    {
        return mIMServMemberList;
    }

    public void setIMServMemberList(IMServMembersList imServMemberList)
    {
        mIMServMemberList = imServMemberList;
    }
}
