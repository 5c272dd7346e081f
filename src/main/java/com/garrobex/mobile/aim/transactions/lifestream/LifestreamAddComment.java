/*
 * Adds a comment to a Lifestream activity through a GET request and dispatches the result as a
 * LifestreamCommentEvent. run puts the session ID, the activity ID and the encoded comment in the
 * query. processResponse builds the event from the reply's status fields plus the new comment ID,
 * and onResponseComplete dispatches it only when there was no error or cancellation.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamCommentEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamAddComment extends AsyncTransaction
{
	private static final String LIFESTREAM_ADD_COMMENT_METHOD = "addComment";
	/**
	 * Fixed once at class initialization from the base URL Session returns then.
	 */
	private static final String LIFESTREAM_ADD_COMMENT_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_ADD_COMMENT_METHOD;
	private String mActivityID;
	private String mCommentString;
	private LifestreamCommentEvent mCommentEvent;
			
	public LifestreamAddComment(String activityID, String comment)
	{
		super();
		
		mActivityID = activityID;
		mCommentString = comment;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=1");
		requestURLParams.append("&activityId=" + mActivityID);
		// Only the comment text is URL-encoded, with the one-argument encode that uses the
		// platform default charset; activityId is appended as given.
		requestURLParams.append("&comment=" + URLEncoder.encode(mCommentString));
		
		return executeGetRequest(LIFESTREAM_ADD_COMMENT_URL + "?" + requestURLParams.toString());
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);
		
		if (mResponseObject != null)
		{		
			// A missing data object throws JSONException, while optInt turns absent status fields
			// or a missing commentId into 0.
			JSONObject dataObject = mResponseObject.getJSONObject("data");
			// The event pairs the server's status with the comment text and activity ID from this
			// request.
			mCommentEvent = new LifestreamCommentEvent("addCommentLifestreamResult", 
					mResponseObject.optInt("statusCode"),
					mResponseObject.optString("statusText"),
					mResponseObject.optInt("statusDetailCode"),
					mCommentString,
					dataObject.optInt("commentId"),
					mActivityID);
		}
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{	
		super.onResponseComplete(cancelled);
		
		if ((mError == null) && !cancelled)
		{
			if ((mEventManager != null) && (mCommentEvent != null))
				mEventManager.dispatchEvent(mCommentEvent);
		}
	}
}
