/*
 * Requests the locations the session follows from the lifestream getLocationsFollowing call and
 * publishes the result as a LifestreamGetLocationsEvent. The query carries only the session id,
 * format, request id and dev id. processResponse() does not call throwOnError(). It branches on
 * the HTTP status instead, so a non-200 reply still produces an event, just without data.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.events.LifestreamGetLocationsEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetLocationsFollowing extends AsyncTransaction {

	/**
	 * Always assigned in processResponse(), on both status branches, before onResponseComplete()
	 * reads it.
	 */
	private LifestreamGetLocationsEvent mLifestreamLocationEvent;

	private static final String LIFESTREAM_GET_LOCATIONS_FOLLOWING_METHOD = "getLocationsFollowing";
	private static final String LIFESTREAM_GET_LOCATIONS_FOLLOWING_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_LOCATIONS_FOLLOWING_METHOD;

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&k=" + Session.getDevID());

		String request = LIFESTREAM_GET_LOCATIONS_FOLLOWING_URL + "?" + requestURLParams;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		// The "data" object is read only on a 200 reply. Any other status builds an empty event,
		// and the status code set below is how listeners tell the two apart.
		if (mStatusCode == 200) {
			JSONObject data = mResponseObject.getJSONObject("data");
			mLifestreamLocationEvent = new LifestreamGetLocationsEvent("getLocationsFollowingResult", data);
		} else {
			mLifestreamLocationEvent = new LifestreamGetLocationsEvent("getLocationsFollowingResult");
		}
		mLifestreamLocationEvent.setStatusCode(mStatusCode);
		mLifestreamLocationEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		// Dispatch still requires that no error was recorded and the call was not cancelled.
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mLifestreamLocationEvent);
		}
	}
}
