/*
 * Event carrying an IM with type and status information, plus sub-code strings for error and
 * reason details that are filled through setters after construction. The four type strings
 * declared here cover sending, send result, received and sent.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.IM;

public class IMEvent extends BaseEvent {

    public static final String IM_SENDING = "imSending";
	public static final String IM_SEND_RESULT = "imSendResult";
	public static final String IM_RECEIVED = "imReceived";
	public static final String IM_SENT = "imSent";	
		
	protected IM mIm;
	protected String mSubCodeError;
	/**
	 * This String field hides BaseEvent's int mStatusCode: getStatusCode returns the inherited int
	 * set by the constructor, while toString prints this field, which no code in this class
	 * assigns; mRequestId below likewise hides the inherited field.
	 */
	protected String mStatusCode;
	protected String mSubCodeReason;
	protected String mSubCodeSubReason;
	protected String mSubCodeSubError;
    protected int mRequestId;
		
	public IMEvent(String type, IM im, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);		
		mIm = im;
	}
	
	public IMEvent(String type, IM im) {
		super(type);		
		mIm = im;
	}

	/**
	 * Leaves type, IM and every status field at their defaults.
	 */
	public IMEvent(){
	}
	
	@Override
	public String toString() {
		String output = "[IMEvent." + mType + " im=" + mIm + " statusCode=" + mStatusCode + " statusText=" + mStatusText + " subCodeError=" + mSubCodeError + " subCodeReason=" + mSubCodeReason + "]";
		
		return output;
	}
		
	public IM getIM() {
		return mIm;
	}

	public String getSubCodeError() {
		return mSubCodeError;
	}

	public void setSubCodeError(String subCodeError) {
		this.mSubCodeError = subCodeError;
	}

	public String getSubCodeReason() {
		return mSubCodeReason;
	}

	public void setSubCodeReason(String subCodeReason) {
		this.mSubCodeReason = subCodeReason;
	}

	public String getSubCodeSubError() {
		return mSubCodeSubError;
	}

	public void setSubCodeSubError(String subCodeSubError) {
		this.mSubCodeSubError = subCodeSubError;
	}

	public String getSubCodeSubReason() {
		return mSubCodeSubReason;
	}

	public void setSubCodeSubReason(String subCodeSubReason) {
		this.mSubCodeSubReason = subCodeSubReason;
	}	
}
