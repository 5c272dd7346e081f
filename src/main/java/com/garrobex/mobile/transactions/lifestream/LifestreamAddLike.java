/*
 * Adds the current user's like to a lifestream activity and reports the new like count. run sends
 * a GET with the session id, activity id, owner id and JSON format. processResponse calls the base
 * parser, then throwOnError, then reads data.likeCount into mLikeCount. onResponseComplete copies
 * that count onto a new addLikeResult event and dispatches it only when mError is null and the
 * call was not cancelled.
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
import org.json.JSONObject;

public class LifestreamAddLike extends AsyncTransaction {
	private LifestreamActivityEvent mLifestreamActivityEvent;
	/**
	 * Set only by processResponse, so it stays 0 until a reply has been read.
	 */
	private int mLikeCount;
	private static final String LIFESTREAM_ADD_LIKE_METHOD = "addLike";
	private static final String LIFESTREAM_ADD_LIKE_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_ADD_LIKE_METHOD;

	public LifestreamAddLike(LifestreamActivityEvent lifestreamActivityEvent)
	{
		mLifestreamActivityEvent = lifestreamActivityEvent;
	}
	
	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		LifestreamActivity activity = mLifestreamActivityEvent.getActivity(); 
			
		String sessionParam    = "aimsid=" + mSession.getSessionId();
		String activityIdParam = "&activityId=" + activity.getId();
		String activityOwnerParam = "&activityOwner=" + activity.getUser().getAimId();
		String responseFormatParam = "&f=json";
		String requestURL = LIFESTREAM_ADD_LIKE_URL + "?" + (sessionParam 
														+ activityIdParam 
														+ activityOwnerParam
														+ responseFormatParam);		
		
		return HttpRequest.sendGetRequest(requestURL);
	}
	
	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		throwOnError();
		
		// For a reply whose data object is {"likeCount":3}, mLikeCount becomes 3 and is later
		// copied onto the result event.
		JSONObject data = mResponseObject.optJSONObject("data");
		mLikeCount = data.getInt("likeCount");
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		
		if(mError == null && !isCancelled)
		{	
			Globals.getSession().reportAction("LST:AddLike");
			// The dispatched event is new, and listeners get the activity plus the server-reported
			// count rather than a locally incremented one.
			LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("addLikeResult", mLifestreamActivityEvent.getActivity());
			lsEvent.setRelatedLikeCount(mLikeCount);
			mEventManager.dispatchEvent(lsEvent);
		}
	}
}
