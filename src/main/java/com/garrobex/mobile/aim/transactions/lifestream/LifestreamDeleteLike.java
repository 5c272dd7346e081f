/*
 * Removes a like from a Lifestream activity by GET request and dispatches the outcome as a
 * deleteLikeLifestreamResult LifestreamLikeEvent. processResponse builds the event from status
 * fields only, with no like count, and tags it with the request and activity IDs.
 * onResponseComplete dispatches it when there was no error or cancellation.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamLikeEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class LifestreamDeleteLike extends AsyncTransaction
{
	private static final String LIFESTREAM_DELETE_LIKE_METHOD = "deleteLike";
	/**
	 * Fixed once at class initialization from the base URL Session returns then.
	 */
	private static final String LIFESTREAM_DELETE_LIKE_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_DELETE_LIKE_METHOD;
	private String mActivityID;
	private LifestreamLikeEvent mLikeEvent;
			
	public LifestreamDeleteLike(String activityID)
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
		
		return executeGetRequest(LIFESTREAM_DELETE_LIKE_URL + "?" + requestURLParams.toString());
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);
		
		if (mResponseObject != null)
		{		
			// The returned object is unused, but getJSONObject throws JSONException when data is
			// missing, so the event is only built for replies that contain it.
			mResponseObject.getJSONObject("data");
			
			mLikeEvent = new LifestreamLikeEvent("deleteLikeLifestreamResult", 
					mResponseObject.optInt("statusCode"),
					mResponseObject.optString("statusText"),
					mResponseObject.optInt("statusDetailCode"));
			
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
