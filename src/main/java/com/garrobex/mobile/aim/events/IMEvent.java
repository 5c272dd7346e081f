/*
 * Describes an IM being sent, sent, given a send result or received, carrying the IM and optional
 * status. The four sub-code strings are attached afterward through setters, and toString prints
 * the type, IM, status and the first two sub-codes.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.IM;

public class IMEvent extends BaseEvent
{
    public static final String IM_SENDING = "imSending";
    public static final String IM_SENT    = "imSent";
    public static final String IM_SEND_RESULT = "imSendResult";
    public static final String IM_RECEIVED = "imReceived";
    /**
     * Its value is "imserv", so match the constant rather than expecting its name in the type
     * string.
     */
    public static final String IM_PICNIC = "imserv";

    protected IM mIm;

    protected int mRequestId;
    protected String mStatusCode;

    /**
     * No constructor fills these four; they stay null unless set, and toString shows only the
     * first two.
     */
    protected String mSubCodeError;
    protected String mSubCodeReason;
    protected String mSubCodeSubError;
    protected String mSubCodeSubReason;

    /**
     * Leaves the status code and detail at zero and the status text null.
     */
    public IMEvent(String type, IM im)
    {
        super(type);
        mIm = im;
    }

    public IMEvent(String type, IM im, int statusCode, String statusText, int statusDetailCode)
    {
        super(type, statusCode, statusText, statusDetailCode);
        mIm = im;
    }
    
    /**
     * Leaves mIm null, which toString prints as null.
     */
    public IMEvent(){
        
    }
    
    @Override
    public String toString()
    {
      String output = "[IMEvent." + mType + " im=" + mIm + " statusCode=" + mStatusCode + " statusText=" + mStatusText + " subCodeError=" + mSubCodeError + " subCodeReason=" + mSubCodeReason + "]";
      return output;
    }

    public IM getIM()
    {
        return mIm;
    }

    public String getSubCodeError()
    {
        return mSubCodeError;
    }

    public void setSubCodeError(String subCodeError)
    {
        mSubCodeError = subCodeError;
    }

    public String getSubCodeReason()
    {
        return mSubCodeReason;
    }

    public void setSubCodeReason(String subCodeReason)
    {
        mSubCodeReason = subCodeReason;
    }

    public String getSubCodeSubError()
    {
        return mSubCodeSubError;
    }

    public void setSubCodeSubError(String subCodeSubError)
    {
        mSubCodeSubError = subCodeSubError;
    }

    public String getSubCodeSubReason()
    {
        return mSubCodeSubReason;
    }

    public void setSubCodeSubReason(String subCodeSubReason)
    {
        mSubCodeSubReason = subCodeSubReason;
    }
}
