/*
 * Likes a Lifestream activity with a GET request and reports the outcome as an
 * addLikeLifestreamResult LifestreamLikeEvent. processResponse builds the event from the reply's
 * status fields and the updated like count, then tags it with this request's ID and the activity
 * ID. onResponseComplete dispatches it when there was no error or cancellation.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamLikeEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamAddLike extends AsyncTransaction
{
	private static final String LIFESTREAM_ADD_LIKE_METHOD = "addLike";
	/**
	 * Fixed once at class initialization from the base URL Session returns then.
	 */
	private static final String LIFESTREAM_ADD_LIKE_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_ADD_LIKE_METHOD;
	private String mActivityID;
	private LifestreamLikeEvent mLikeEvent;
			
	public LifestreamAddLike(String activityID)
	{
		mActivityID = activityID;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=1");
		requestURLParams.append("&activityId=" + mActivityID);

		return executeGetRequest(LIFESTREAM_ADD_LIKE_URL + "?" + requestURLParams.toString());
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);
		
		if (mResponseObject != null)
		{		
			// getJSONObject throws JSONException if data is missing, and optInt yields 0 for any
			// absent field, likeCount included.
			JSONObject dataObject = mResponseObject.getJSONObject("data");
			
			mLikeEvent = new LifestreamLikeEvent("addLikeLifestreamResult", 
					mResponseObject.optInt("statusCode"),
					mResponseObject.optString("statusText"),
					mResponseObject.optInt("statusDetailCode"), 
					dataObject.optInt("likeCount"));
			
			// The request and activity IDs are set afterwards because the constructor used here
			// takes only the status fields and the count.
			mLikeEvent.setRequestId(mRequestId);
			mLikeEvent.setActivityID(mActivityID);
			
		}
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{	
		super.onResponseComplete(cancelled);
		
		if ((mError == null) && !cancelled)
		{
			if ((mEventManager != null) && (mLikeEvent != null))
				mEventManager.dispatchEvent(mLikeEvent);
		}
	}
}
