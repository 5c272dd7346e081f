/*
 * Sends a GET to the heyMarkNotifications endpoint for one service and tells a listener when it
 * succeeds. run builds the query, and processResponse calls throwOnError after the base parsing.
 * onResponseComplete invokes onCompleted only when no error was recorded and the request was not
 * cancelled.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class HeyMarkNotifications extends AsyncTransaction
{
	private static final String HEY_MARK_NOTIFICATIONS_METHOD = "heyMarkNotifications";
	/**
	 * Fixed once at class initialization from the base URL Session returns at that time.
	 */
	private static final String HEY_MARK_NOTIFICATIONS_URL = Session.getBaseLifestreamApiUrl() + HEY_MARK_NOTIFICATIONS_METHOD;
	private Listener mListener;
	private String mService;

	public interface Listener
	{
		public void onCompleted();
	}
	/**
	 * The service string is appended to the query as given, without URL encoding.
	 */
	public HeyMarkNotifications(String serviceString, Listener listener)
	{
		mService = serviceString;
		mListener = listener;
	}
	
	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&asRead=true");
		requestURLParams.append("&fetchCounts=true");
		requestURLParams.append("&service=" + mService);
		
		return executeGetRequest(HEY_MARK_NOTIFICATIONS_URL + "?" + requestURLParams.toString());
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);
		throwOnError();
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{	
		super.onResponseComplete(cancelled);
		
		// A cancelled or failed request calls nothing on the listener.
		if ((mError == null) && !cancelled)
		{
			if (mListener != null)
			{
				mListener.onCompleted();
			}
		}
	}
}
