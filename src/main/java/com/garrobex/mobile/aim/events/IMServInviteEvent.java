/*
 * Reports accepting or declining an IMServ invite. The status form marks success only for status
 * 200, while the type-only form leaves success false.
 */
package com.garrobex.mobile.aim.events;

public class IMServInviteEvent extends BaseEvent
{
    public static final String INVITE_ACCEPT = "imServAccept";
    public static final String INVITE_REJECT = "imServDecline";
    public static final int INVITE_STATUS_CODE=84;
  
    private boolean mSucceeded;

    public IMServInviteEvent(String type)
    {
        super(type);
    }

    public IMServInviteEvent(String type, int statusCode, String statusText, int statusDetailCode)
    {
        super(type, statusCode, statusText, statusDetailCode);
        // Reads the field super just filled, so 200 gives true and anything else, 84 included,
        // false.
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
}
