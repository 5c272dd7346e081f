/*
 * Requests trending topics from the lifestream API, optionally limited by a city/state and a trend
 * type, and dispatches the result as a LifestreamTrendsEvent. run builds and sends the GET query.
 * processResponse always builds an event. When the status is not 200 the event is empty; otherwise
 * it carries the limit, filters and data object. onResponseComplete dispatches the event unless
 * the transaction was cancelled or mError is set.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.events.LifestreamTrendsEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get trend topics
 * 
 */
public class LifestreamGetTrends extends AsyncTransaction {

	private static final String GET_LIFESTREAM_TRENDS_METHOD = "getTrends";
	private static final String GET_LIFESTREAM_TRENDS_URL = Session.getBaseLifestreamApiUrl() + GET_LIFESTREAM_TRENDS_METHOD;
	public static final int MAX_TO_RETURN_DEFAULT = 100;
	public static final int MAX_TO_RETURN_UNDEFINED = -1;

	private LifestreamTrendsEvent mLifestreamTrendsEvent;

	private String mCityState;
	private String mTrendType;
	/**
	 * Every instance starts at 100. No setter is shown, so every request sends maxToReturn=100.
	 */
	private int mMaxToReturn = MAX_TO_RETURN_DEFAULT;

	public LifestreamGetTrends(String cityState, String trendType) {
		mCityState = cityState;
		mTrendType = trendType;
	}

	public LifestreamGetTrends() {
		// Both filters are null, so neither cityState nor type is added to the query.
		this(null, null);
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&k=" + Session.getDevID());
		requestURLParams.append("&maxToReturn=" + mMaxToReturn);
		if (mCityState != null) {
			// The one-argument URLEncoder.encode uses the platform default charset rather than an
			// explicit UTF-8.
			requestURLParams.append("&cityState=" + URLEncoder.encode(mCityState));
		}
		if (mTrendType != null) {
			// The trend type is appended as given, without URL encoding.
			requestURLParams.append("&type=" + mTrendType);
		}
		requestURLParams.append("&language=" + mSession.getLanguage());

		String request = GET_LIFESTREAM_TRENDS_URL + "?" + requestURLParams;

		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);

		// A status other than 200 does not fail the transaction. It produces an empty event that
		// still gets the status code, so listeners can tell the outcome from setStatusCode.
		if (mStatusCode != 200) {
			mLifestreamTrendsEvent = new LifestreamTrendsEvent();
		}
		else {
			JSONObject data = mResponseObject.getJSONObject("data");
			mLifestreamTrendsEvent = new LifestreamTrendsEvent(mMaxToReturn, mCityState, mTrendType, data);
		}

		mLifestreamTrendsEvent.setStatusCode(mStatusCode);
		mLifestreamTrendsEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		// This only checks mError and cancellation. A non-200 response therefore still dispatches
		// the empty event.
		if (mError == null && !cancelled) {
			mEventManager.dispatchEvent(mLifestreamTrendsEvent);
		}
	}
}
