/*
 * Common base for the events in this package: it holds a string type, a numeric status code
 * (subclasses treat 200 as success), status text, a detail code and a request id. Every one of
 * these has a setter except the status text.
 */
package com.garrobex.mobile.aim.events;

public class BaseEvent
{
    protected String mType;
    protected int mStatusCode;
    protected String mStatusText;
    protected int mStatusDetailCode;
    protected int mRequestId;
    
    /**
     * Leaves the type and status text null and every int at zero, so subclasses using this or the
     * type-only form report status 0.
     */
    public BaseEvent(){
        
    }
    
    public BaseEvent(final String type){
        mType = type;
    }
    
    public BaseEvent(String type, int statusCode, String statusText, int statusDetailCode)
    {
        mType = type;
        mStatusCode = statusCode;
        mStatusText = statusText;
        mStatusDetailCode = statusDetailCode;
    }

    /**
     * Leaves mType null, so getType returns null until setType is called.
     */
    public BaseEvent(int statusCode, String statusText, int statusDetailCode)
    {
        mStatusCode = statusCode;
        mStatusText = statusText;
        mStatusDetailCode = statusDetailCode;
    }

    public String getType()
    {
        return mType;
    }
    
    public int getStatusCode()
    {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode)
    {
        mStatusCode = statusCode;
    }

	public String getStatusText()
	{
		return mStatusText;
	}

    public int getStatusDetailCode()
    {
        return mStatusDetailCode;
    }

    public void setStatusDetailCode(int statusDetailCode)
    {
        mStatusDetailCode = statusDetailCode;
    }
    
    public void setType(String type)
    {
        mType = type;
    }
    
    public int getRequestId()
    {
        return mRequestId;
    }
    
    public void setRequestId(int requestId)
    {
        mRequestId = requestId;
    }
}
