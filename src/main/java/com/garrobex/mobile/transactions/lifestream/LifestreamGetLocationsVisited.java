/*
 * Requests the locations the session has visited from the lifestream getLocationsVisited call,
 * optionally sorted, and publishes the result as a LifestreamGetLocationsEvent. run() adds a sort
 * parameter only when a sort type was given. processResponse() reads "data" only on HTTP 200 and
 * otherwise builds an event without data, stamping the status code and request id on it in both
 * cases. onResponseComplete() dispatches the event when no error was recorded and the call was not
 * cancelled.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.events.LifestreamGetLocationsEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetLocationsVisited extends AsyncTransaction {
	private static final String LIFESTREAM_GET_LOCATIONS_VISITED_METHOD = "getLocationsVisited";
	private static final String LIFESTREAM_GET_LOCATIONS_VISITED_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_LOCATIONS_VISITED_METHOD;
	
	private LifestreamGetLocationsEvent mLifestreamLocationEvent;
	/**
	 * Sort values callers can pass to the one-argument constructor; the string is sent as given
	 * and is not checked against these.
	 */
	public static final String SORT_BY_VISITS = "visits";
	public static final String SORT_BY_PHOTOS = "photos";
	public static final String SORT_BY_FIRST_VISIT_TIME = "first_visit_time";
	public static final String SORT_BY_LAST_VISIT_TIME = "last_visit_time";
	
	/**
	 * Package-private, and null when the no-argument constructor is used, so no sort parameter is
	 * sent in that case.
	 */
	String mSortType;

	public LifestreamGetLocationsVisited() {
		super();
	}

	public LifestreamGetLocationsVisited(String sortType) {
		super();
		mSortType = sortType;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&k=" + Session.getDevID());

		// Null or empty sort types are skipped; e.g. SORT_BY_PHOTOS yields "&sort=photos".
		if (!StringUtil.isNullOrEmpty(mSortType)) {
			requestURLParams.append("&sort=" + mSortType);
		}
		String request = LIFESTREAM_GET_LOCATIONS_VISITED_URL + "?" + requestURLParams;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		// Non-200 replies are not treated as failures here; they become an event without data that
		// carries the status code.
		if (mStatusCode == 200) {
			JSONObject data = mResponseObject.getJSONObject("data");
			mLifestreamLocationEvent = new LifestreamGetLocationsEvent("getLocationsVisitedResult", data);
		} else {
			mLifestreamLocationEvent = new LifestreamGetLocationsEvent("getLocationsVisitedResult");
		}
		mLifestreamLocationEvent.setStatusCode(mStatusCode);
		mLifestreamLocationEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mLifestreamLocationEvent);
		}
	}

}
