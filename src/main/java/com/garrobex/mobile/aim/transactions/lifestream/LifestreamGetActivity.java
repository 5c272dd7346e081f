/*
 * Fetches a single Lifestream activity by id and republishes the server's "data" object as a
 * LifestreamEvent. run builds a GET URL from the session id and activity id and executes it.
 * processResponse then wraps the parsed "data" node in an event tagged with the request id.
 * onResponseComplete dispatches that event only when no error occurred, the call was not
 * cancelled, and processResponse actually built it, so the event field carries state between the
 * two callbacks.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetActivity extends AsyncTransaction {
	private static final String LIFESTREAM_GET_ACTIVITY_METHOD = "getActivity";
	/**
	 * Resolved once at class load, so the Lifestream base URL must be available from Session
	 * before this class is first used.
	 */
	private static final String LIFESTREAM_GET_ACTIVITY_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_ACTIVITY_METHOD;
	
	private LifestreamEvent mLifestreamEvent;

	/**
	 * Appended to the query without URL encoding, so callers must pass an id that is already
	 * URL-safe.
	 */
	private String mActivityId;

	
	public LifestreamGetActivity(String activityId) {
		mActivityId = activityId;
	}

    
    @Override

	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
        String sessionIdParam = "aimsid=" + mSession.getSessionId();

        String activityIdParam = "&activityId=" + mActivityId;
        
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append(sessionIdParam);
        requestURLParams.append("&f=json");
        requestURLParams.append(activityIdParam);
        requestURLParams.append("&r=1");

        // For activity id "abc" this yields
        // getActivity?aimsid=<session>&f=json&activityId=abc&r=1.
        String requestURL =  LIFESTREAM_GET_ACTIVITY_URL + "?" + requestURLParams.toString();
       
        return executeGetRequest(requestURL); 
    }

	
    @Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		
		if (mResponseObject != null) {
			// Reads mResponseObject only after the superclass call has had a chance to set it;
			// getJSONObject throws JSONException if "data" is absent, leaving no event.
			JSONObject data = mResponseObject.getJSONObject("data");

            mLifestreamEvent = new LifestreamEvent("getActivityResult", data);
	        mLifestreamEvent.setRequestId(mRequestId);
		}
    }

    
	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// A null event means processResponse never produced one, for example when no response
		// object was parsed.
		if (mError == null  && !cancelled && mEventManager != null && mLifestreamEvent != null) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}

}
