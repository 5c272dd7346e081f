/*
 * Creates or updates a lifestream location from a LifestreamLocation and reports the outcome as an
 * updateLocationResult event. run sends lat and lon every time, and sends locationId and each text
 * field only when it is non-null. processResponse does not call throwOnError. It builds an event
 * that carries the returned locationId with the status code, text and detail code, so a failure
 * also reaches listeners as an event. onResponseComplete dispatches the event only when a response
 * object was parsed.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.events.LifestreamLocationEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create and update location
 * 
 */
public class LifestreamUpdateLocation extends AsyncTransaction {

	private static final String LIFESTREAM_UPDATE_LOCATION_METHOD = "updateLocation";
	private static final String LIFESTREAM_UPDATE_LOCATION_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_UPDATE_LOCATION_METHOD;

	private LifestreamLocationEvent mLifestreamLocationEvent;

	private LifestreamLocation mLifestreamLocation;

	/**
	 * Create and update location
	 * 
	 * @param lifestreamLocation Location to create or update
	 */
	public LifestreamUpdateLocation(LifestreamLocation lifestreamLocation) {
		mLifestreamLocation = lifestreamLocation;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&k=" + Session.getDevID());

		String s = mLifestreamLocation.getId();
		if (s != null) {
			// Text fields use the one-argument URLEncoder.encode, which encodes with the platform
			// default charset.
			requestURLParams.append("&locationId=" + URLEncoder.encode(s));
		}

		// The coordinates are always sent, whatever their values. Unlike the search, there is no
		// check for an unset value.
		requestURLParams.append("&lat=" + mLifestreamLocation.getLat());
		requestURLParams.append("&lon=" + mLifestreamLocation.getLon());

		s = mLifestreamLocation.getName();
		if (s != null) {
			requestURLParams.append("&name=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getDescription();
		if (s != null) {
			requestURLParams.append("&description=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getCategory();
		if (s != null) {
			requestURLParams.append("&category=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getAddress();
		if (s != null) {
			requestURLParams.append("&address=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getCity();
		if (s != null) {
			requestURLParams.append("&city=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getState();
		if (s != null) {
			requestURLParams.append("&state=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getCountry();
		if (s != null) {
			requestURLParams.append("&country=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getPhone();
		if (s != null) {
			requestURLParams.append("&phone=" + URLEncoder.encode(s));
		}

		s = mLifestreamLocation.getZip();
		if (s != null) {
			requestURLParams.append("&zip=" + URLEncoder.encode(s));
		}

		String request = LIFESTREAM_UPDATE_LOCATION_URL + "?" + requestURLParams;

		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);

		// With no parsed response, no event is built and the event field stays null.
		if (mResponseObject != null) {

			JSONObject data = mResponseObject.optJSONObject("data");

			String locationId = null;

			if (data != null) {
				// optString returns an empty string when the key is absent. A missing data object
				// leaves locationId null.
				locationId = data.optString("locationId");
			}
			// The status fields travel with the event, so listeners must check them to tell
			// success from failure.
			mLifestreamLocationEvent = new LifestreamLocationEvent("updateLocationResult", locationId, mStatusCode,
					mStatusText, mStatusDetailCode);
			mLifestreamLocationEvent.setRequestId(mRequestId);
		}
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		// The base completion handler is skipped entirely when no response object was parsed.
		if (mResponseObject != null) {
			super.onResponseComplete(cancelled);
			// Dispatch does not check mError. It depends only on an event having been built and
			// the transaction not being cancelled.
			if (mLifestreamLocationEvent != null && !cancelled) {
				mEventManager.dispatchEvent(mLifestreamLocationEvent);
			}
		}
	}
}
