/*
 * Posts a new comment on a lifestream activity and announces success. The constructor wraps the
 * message text in a new comment and attaches it to the given event, so run later reads the text
 * back from that event rather than from a separate field. run builds a GET URL from the session
 * id, activity id, owner id, encoded text, JSON format and dev id. processResponse lets the base
 * class parse the reply and then calls throwOnError, and onResponseComplete dispatches an
 * addCommentResult event only when mError is null and the call was not cancelled.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamComment;
import com.garrobex.mobile.events.LifestreamActivityEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class LifestreamAddComment extends AsyncTransaction {
	private LifestreamActivityEvent mLifestreamActivityEvent;
	private static final String LIFESTREAM_ADD_COMMENT_METHOD = "addComment";
	private static final String LIFESTREAM_ADD_COMMENT_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_ADD_COMMENT_METHOD;

	public LifestreamAddComment(LifestreamActivityEvent lifestreamActivityEvent, String commentMsg)
	{
		mLifestreamActivityEvent = lifestreamActivityEvent;
		
		// The caller's event object is modified here: its related comment becomes this new comment
		// holding commentMsg.
		LifestreamComment comment = new LifestreamComment();
		comment.setComment(commentMsg);
		mLifestreamActivityEvent.setRelatedComment(comment);
	}
	
	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		LifestreamActivity activity = mLifestreamActivityEvent.getActivity();
		String commentMsg = mLifestreamActivityEvent.getRelatedComment().getComment();
		
		String sessionParam    = "aimsid=" + mSession.getSessionId();
		String activityIdParam = "&activityId=" + activity.getId();
		String activityOwnerParam = "&activityOwner=" + activity.getUser().getAimId();
		// Only the comment text is URL-encoded as UTF-8, so for example "hi there" is sent as
		// "hi+there".
		String commentParam = "&comment=" + URLEncoder.encode(commentMsg, "UTF-8");
		String responseFormatParam = "&f=json";
		String devIdParam = "&k=" + Session.getDevID();
		String requestURL = LIFESTREAM_ADD_COMMENT_URL + "?" + (sessionParam 
																+ activityIdParam 
																+ activityOwnerParam
																+ commentParam
																+ responseFormatParam
																+ devIdParam);

		return HttpRequest.sendGetRequest(requestURL);		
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
		
		if(mError == null && !isCancelled)
		{	
			Globals.getSession().reportAction("LST:AddComment");
			// A fresh event is dispatched instead of the one passed in; it carries the activity
			// but not the comment.
			LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("addCommentResult", mLifestreamActivityEvent.getActivity());
			mEventManager.dispatchEvent(lsEvent);
		}
	}
}
