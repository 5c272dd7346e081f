/*
 * Common base of the event classes in this package, holding a type string, a status code, text and
 * detail code, and a request id. Each constructor fills a different subset; fields not passed keep
 * Java defaults (null or 0).
 */
package com.garrobex.mobile.events;

public class BaseEvent {
    
	protected String mType;	
	protected int mStatusCode;
	protected String mStatusText;
	protected int mStatusDetailCode;
	/**
	 * No constructor sets this; it stays 0 until setRequestId is called.
	 */
	protected int mRequestId;

	public BaseEvent() {
	}
	
	public BaseEvent(String type) {
		this();
        mType = type;
    }
	
	public BaseEvent(String type, int statusCode, String statusText, int statusDetailCode) {
		mType = type;
		mStatusCode = statusCode;
		mStatusText = statusText;
		mStatusDetailCode = statusDetailCode;
	}
	
	/**
	 * Leaves mType null, unlike the four-argument form.
	 */
	public BaseEvent(int statusCode, String statusText, int statusDetailCode) {
		mStatusCode = statusCode;
		mStatusText = statusText;
		mStatusDetailCode = statusDetailCode;
	}
	
	public String getType() {
	    return mType;
	}

	public int getStatusCode() {
	    return mStatusCode;
	}

	public void setStatusCode(int mStatusCode) {
		this.mStatusCode = mStatusCode;
	}

	public String getStatusText() {
	    return mStatusText;
	}

	public int getStatusDetailCode() {
	    return mStatusDetailCode;
	}

	public void setStatusDetailCode(int mStatusDetailCode) {
		this.mStatusDetailCode = mStatusDetailCode;
	}
	
	public void setType(String type) {
		mType = type;
	}

	public int getRequestId() {
		return mRequestId;
	}

	public void setRequestId(int requestId) {
		this.mRequestId = requestId;
	}
}
