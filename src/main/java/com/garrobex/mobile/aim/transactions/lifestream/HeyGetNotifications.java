/*
 * Fetches Lifestream notifications with a GET request and publishes the reply's data object as a
 * heyGetNotificationsResult event. run builds the query from the session ID, the device ID and an
 * optional service filter. processResponse wraps the data with the request ID, and
 * onResponseComplete dispatches it only when there was no error or cancellation.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class HeyGetNotifications extends AsyncTransaction
{
	private static final String HEY_GET_NOTIFICATIONS_METHOD = "tdGetNotifications";
	/**
	 * Built once when the class is first initialized, so it uses whatever base URL Session returns
	 * at that moment.
	 */
	private static final String HEY_GET_NOTIFICATIONS_URL = Session.getBaseLifestreamApiUrl() + HEY_GET_NOTIFICATIONS_METHOD;
	private LifestreamEvent mLifestreamEvent;
	private String mFilterString;
	
	/**
	 * Candidate values for the filter string, which run sends as the service parameter.
	 */
	public static final String NOTIFICATIONS_FACEBOOK_FILTER_STRING = "facebook";
	public static final String NOTIFICATIONS_TWITTER_FILTER_STRING = "twitter";
	public static final String NOTIFICATIONS_INSTAGRAM_FILTER_STRING = "instagram";
	public static final String NOTIFICATIONS_AIM_FILTER_STRING = "aim";
			
	public HeyGetNotifications()
	{
	}
	
	/**
	 * A null or empty filter leaves the service parameter out of the query entirely.
	 */
	public HeyGetNotifications(String filterString)
	{
		mFilterString = filterString;
	}
	
	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		
		requestURLParams.append("&markRead=false");
		requestURLParams.append("&markCleared=false");
		
		requestURLParams.append("&r=1");

		requestURLParams.append("&k=" + Session.getDevID());

		if (!StringUtil.isNullOrEmpty(mFilterString))
		{
			requestURLParams.append("&service=" + mFilterString);
		}
		
		return executeGetRequest(HEY_GET_NOTIFICATIONS_URL + "?" + requestURLParams.toString());
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);
		
		if (mResponseObject != null)
		{		
			// getJSONObject throws JSONException when data is absent, so such a reply fails
			// processing instead of producing an event.
			JSONObject dataObject = mResponseObject.getJSONObject("data");
			mLifestreamEvent = new LifestreamEvent("heyGetNotificationsResult", dataObject);
			mLifestreamEvent.setRequestId(mRequestId);
		}
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{	
		super.onResponseComplete(cancelled);
		
		if ((mError == null) && !cancelled)
		{
			if ((mEventManager != null) && (mLifestreamEvent != null))
				mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}
}
