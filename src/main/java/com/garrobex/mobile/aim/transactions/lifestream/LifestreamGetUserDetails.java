/*
 * Looks up details for one user and publishes them as a LifestreamUserDetailsEvent. run
 * URL-encodes the target id into the "t" parameter and issues a GET. processResponse builds the
 * event from the "data" node plus the response's statusCode, statusText and statusDetailCode.
 * onResponseComplete dispatches that event only when no error occurred, the call was not
 * cancelled, and the event exists.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamUserDetailsEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetUserDetails extends AsyncTransaction {
	private static final String LIFESTREAM_GET_USER_DETAILS_METHOD = "getUserDetails";
	private static final String LIFESTREAM_GET_USER_DETAILS_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_USER_DETAILS_METHOD;
	
	private LifestreamUserDetailsEvent mUserDetailsEvent;

	/**
	 * Must be non-null, because URLEncoder.encode rejects null when run builds the URL.
	 */
	private String targetId;

	
	public LifestreamGetUserDetails(String userID) {
		targetId = userID;
	}

    
    @Override

	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
        String sessionIdParam = "aimsid=" + mSession.getSessionId();

        // UTF-8 encoding turns an id like "a@b" into "t=a%40b".
        String targetIdParam = "&t=" + URLEncoder.encode(targetId, "UTF-8");
        
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append(sessionIdParam);
        requestURLParams.append("&f=json");
        requestURLParams.append(targetIdParam);
        requestURLParams.append("&r=1");

        // Yields getUserDetails?aimsid=<session>&f=json&t=<encoded id>&r=1.
        String requestURL =  LIFESTREAM_GET_USER_DETAILS_URL + "?" + requestURLParams.toString();
       
        return executeGetRequest(requestURL); 
    }
    
    
    @Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		
		if (mResponseObject != null) {
			// Throws JSONException when "data" is absent, so no event is built for that response.
			JSONObject data = mResponseObject.getJSONObject("data");
			
			// The status fields use opt accessors, so a missing statusCode or statusDetailCode
			// becomes 0 and a missing statusText becomes an empty string, without failing the
			// parse.
			mUserDetailsEvent = new LifestreamUserDetailsEvent(
                    "userDetailsLifestreamResult",
                    mResponseObject.optInt("statusCode"),
                    mResponseObject.optString("statusText"),
                    mResponseObject.optInt("statusDetailCode"),
                    data);       
		}
    }
    
    
	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// The event is only non-null if processResponse reached the constructor above.
		if (mError == null  && !cancelled && mEventManager != null && mUserDetailsEvent != null) {
			mEventManager.dispatchEvent(mUserDetailsEvent);
		}
	}

}
