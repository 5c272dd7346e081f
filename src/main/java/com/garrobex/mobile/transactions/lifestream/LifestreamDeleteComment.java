/*
 * Removes one comment from a lifestream activity and announces the removal. The constructor does
 * not set the comment to delete: the caller's event must already carry it as its related comment.
 * run sends that comment's id with the session id, activity id, owner id, JSON format and dev id.
 * The request is made only when the activity owner's aim id is non-null; otherwise run returns
 * null. processResponse parses the reply and calls throwOnError, and on success onResponseComplete
 * dispatches deleteCommentResult.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.events.LifestreamActivityEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class LifestreamDeleteComment extends AsyncTransaction {
	private LifestreamActivityEvent mLifestreamActivityEvent;
	private static final String LIFESTREAM_DELETE_COMMENT_METHOD = "deleteComment";
	private static final String LIFESTREAM_DELETE_COMMENT_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_DELETE_COMMENT_METHOD;

	public LifestreamDeleteComment(LifestreamActivityEvent lifestreamActivityEvent)
	{
		mLifestreamActivityEvent = lifestreamActivityEvent;
		
	}
	
	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		LifestreamActivity activity = mLifestreamActivityEvent.getActivity();
		StringBuffer StringBuffer = null;
		
		if(activity.getUser().getAimId() != null)
		{
			String sessionParam    = "aimsid=" + mSession.getSessionId();
			String activityIdParam = "&activityId=" + activity.getId();
			String activityOwnerParam = "&activityOwner=" + activity.getUser().getAimId();
			// getRelatedComment must return non-null here, or this line fails with a
			// NullPointerException.
			String commentIdParam = "&commentId=" + mLifestreamActivityEvent.getRelatedComment().getId();
			String responseFormatParam = "&f=json";
			String devIdParam = "&k=" + Session.getDevID();
			String requestURL = LIFESTREAM_DELETE_COMMENT_URL + "?" + (sessionParam 
																	+ activityIdParam 
																	+ activityOwnerParam
																	+ commentIdParam
																	+ responseFormatParam
																	+ devIdParam);
			
			StringBuffer = HttpRequest.sendGetRequest(requestURL);		
		}
		
		return StringBuffer;
	}
	
	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		throwOnError();
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		
		// A cancelled or failed call dispatches nothing, so listeners see no event in those cases.
		if(mError == null && !isCancelled)
		{	
			Globals.getSession().reportAction("LST:DeleteComment");
			LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("deleteCommentResult", mLifestreamActivityEvent.getActivity());
			// The same comment object is attached to the result so listeners know which comment
			// was removed.
			lsEvent.setRelatedComment(mLifestreamActivityEvent.getRelatedComment());
			mEventManager.dispatchEvent(lsEvent);
		}
	}
}
