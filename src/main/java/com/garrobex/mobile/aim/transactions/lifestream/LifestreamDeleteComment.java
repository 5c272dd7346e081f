/*
 * Deletes one comment from a Lifestream activity with a GET request and reports the result as a
 * deleteCommentLifestreamResult LifestreamCommentEvent. run sends the session, activity and
 * comment IDs, and processResponse builds the event. onResponseComplete dispatches it when neither
 * an error nor a cancellation occurred.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamCommentEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class LifestreamDeleteComment extends AsyncTransaction
{
	private static final String LIFESTREAM_DELETE_COMMENT_METHOD = "deleteComment";
	private static final String LIFESTREAM_DELETE_COMMENT_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_DELETE_COMMENT_METHOD;
	private String mActivityID;
	/**
	 * Numeric comment ID that is both sent in the request and copied into the resulting event.
	 */
	private int mCommentID;
	private LifestreamCommentEvent mCommentEvent;
			
	public LifestreamDeleteComment(String activityID, int commentID)
	{
		mActivityID = activityID;
		mCommentID = commentID;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=1");
		requestURLParams.append("&activityId=" + mActivityID);
		requestURLParams.append("&commentId=" + mCommentID);
		
		return executeGetRequest(LIFESTREAM_DELETE_COMMENT_URL + "?" + requestURLParams.toString());
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);
		
		if (mResponseObject != null)
		{		
			// The data object is not read here. The comment text is null, the IDs come from this
			// request rather than the reply, and absent status fields become 0 or an empty string
			// through optInt and optString.
			mCommentEvent = new LifestreamCommentEvent("deleteCommentLifestreamResult", 
					mResponseObject.optInt("statusCode"),
					mResponseObject.optString("statusText"),
					mResponseObject.optInt("statusDetailCode"), 
					null,
					mCommentID,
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
