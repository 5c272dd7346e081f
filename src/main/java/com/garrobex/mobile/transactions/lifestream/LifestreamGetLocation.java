/*
 * Asks the lifestream getLocation call for one location and republishes the reply as a
 * LifestreamGetLocationEvent. run() builds the GET query from the session id, request id, optional
 * location id and dev id. processResponse() parses the reply, calls throwOnError() and wraps the
 * "data" object together with the request id. onResponseComplete() dispatches that event when
 * there is no error and no cancellation.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.events.LifestreamGetLocationEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetLocation extends AsyncTransaction {
	private static final String LIFESTREAM_GET_LOCATION_METHOD = "getLocation";
	private static final String LIFESTREAM_GET_LOCATION_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_LOCATION_METHOD;
	
	private LifestreamGetLocationEvent mLifestreamGetLocationEvent;

	private String mLocationId;

	public String getLocationId() {
		return mLocationId;
	}

	/**
	 * A new id only changes the request if it is set before run() builds the query.
	 */
	public void setLocationId(String locationId) {
		mLocationId = locationId;
	}

	public LifestreamGetLocation(String locationId) {
		super();
		mLocationId = locationId;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		// A null or empty id leaves the locationId parameter out entirely.
		if (!StringUtil.isNullOrEmpty(mLocationId)) {
			requestURLParams.append("&locationId=" + mLocationId);
		}
		requestURLParams.append("&k=" + Session.getDevID());

		String request = LIFESTREAM_GET_LOCATION_URL + "?" + requestURLParams;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamGetLocationEvent = new LifestreamGetLocationEvent(data);
		mLifestreamGetLocationEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		// Errors are not dispatched here, so only a successful, uncancelled result reaches
		// listeners.
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mLifestreamGetLocationEvent);
		}
	}
}
