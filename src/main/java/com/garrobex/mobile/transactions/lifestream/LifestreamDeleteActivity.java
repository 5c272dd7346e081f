/*
 * Deletes a lifestream activity on the server and announces the deletion. run sends a GET with the
 * session id, activity id, JSON format and dev id, but only if the activity has an id; otherwise
 * it sends nothing and returns null. processResponse lets the base class parse the reply and then
 * calls throwOnError. onResponseComplete dispatches a deleteActivityResult event carrying the same
 * activity only when mError is null and the call was not cancelled.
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

public class LifestreamDeleteActivity extends AsyncTransaction {
	private LifestreamActivityEvent mLifestreamActivityEvent;
	private static final String LIFESTREAM_DELETE_ACTIVITY_METHOD = "deleteActivity";
	private static final String LIFESTREAM_DELETE_ACTIVITY_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_DELETE_ACTIVITY_METHOD;

	public LifestreamDeleteActivity(LifestreamActivityEvent lifestreamActivityEvent)
	{
		mLifestreamActivityEvent = lifestreamActivityEvent;
		
	}
	
	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		LifestreamActivity activity = mLifestreamActivityEvent.getActivity();
		// This local variable shares its type's name; it holds the reply and stays null when no
		// request is made.
		StringBuffer StringBuffer = null;
		
		// An activity without an id cannot be named in the request, so the call is skipped rather
		// than sending the text activityId=null.
		if(activity.getId() != null)
		{
			String sessionParam    = "aimsid=" + mSession.getSessionId();
			String activityIdParam = "&activityId=" + activity.getId();
			String responseFormatParam = "&f=json";
			String devIdParam = "&k=" + Session.getDevID();
			String requestURL = LIFESTREAM_DELETE_ACTIVITY_URL + "?" + (sessionParam 
																	+ activityIdParam 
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
		
		if(mError == null && !isCancelled)
		{	
			Globals.getSession().reportAction("LST:DeleteActivity");
			LifestreamActivityEvent lsEvent = new LifestreamActivityEvent("deleteActivityResult", mLifestreamActivityEvent.getActivity());
			mEventManager.dispatchEvent(lsEvent);
		}
	}
}
