/*
 * Withdraws the current user's like from a lifestream activity and announces it. run sends a GET
 * with the session id, activity id, owner id and JSON format, but only when the owner's aim id is
 * non-null and the activity is marked as liked by the user. Otherwise no request is made and null
 * is returned. processResponse parses the reply and calls throwOnError. onResponseComplete
 * dispatches a deleteLikeResult event with the same activity only when mError is null and the call
 * was not cancelled.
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

public class LifestreamDeleteLike extends AsyncTransaction {
	private LifestreamActivityEvent mLifestreamActivityEvent;
	private static final String LIFESTREAM_DELETE_LIKE_METHOD = "deleteLike";
	private static final String LIFESTREAM_DELETE_LIKE_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_DELETE_LIKE_METHOD;

	public LifestreamDeleteLike(LifestreamActivityEvent lifestreamActivityEvent)
	{
		mLifestreamActivityEvent = lifestreamActivityEvent;
		
	}
	
	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		LifestreamActivity activity = mLifestreamActivityEvent.getActivity();
		StringBuffer StringBuffer = null;
		
		// isUserLiked comes from the activity object, so an activity that is not marked as liked
		// sends no request at all.
		if(activity.getUser().getAimId() != null && activity.isUserLiked())
		{
			String sessionParam    = "aimsid=" + mSession.getSessionId();
			String activityIdParam = "&activityId=" + activity.getId();
			String activityOwnerParam = "&activityOwner=" + activity.getUser().getAimId();
			String responseFormatParam = "&f=json";
			String requestURL = LIFESTREAM_DELETE_LIKE_URL + "?" + (sessionParam + activityIdParam + activityOwnerParam + responseFormatParam);
			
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
		
		if(mError == null && !isCancelled)
		{	
			Globals.getSession().reportAction("LST:DeleteLike");
			// No like count is attached here, unlike the add-like result.
			LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("deleteLikeResult", mLifestreamActivityEvent.getActivity());
			mEventManager.dispatchEvent(lsEvent);
		}
	}
}
