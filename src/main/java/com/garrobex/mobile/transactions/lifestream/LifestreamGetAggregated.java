/*
 * Builds a GET query for the lifestream getAggregated call from an optional search query plus
 * paging values, sends it, and turns the JSON reply into an event. run() assembles the parameters
 * and returns the raw reply. processResponse() passes it to the superclass, calls throwOnError(),
 * then wraps the reply's "data" object in a LifestreamEvent tagged with the request id.
 * onResponseComplete() dispatches that event only when no error was recorded and the call was not
 * cancelled. The steps share inherited fields such as mRequestId, mResponseObject and mError, so
 * they rely on this order.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.data.lifestream.LifestreamSearchQuery;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve aggregated activity on lifestream.
 */
public class LifestreamGetAggregated extends AsyncTransaction {

	/**
	 * Built in processResponse() and read later by onResponseComplete().
	 */
	private LifestreamEvent mLifestreamEvent;

	private int mPageSize;
	private int mPageIndex;

	private static final String GET_AGGREGATED_METHOD = "getAggregated";
	/**
	 * Evaluated once, when the class is initialised, so if Session's base URL changes afterwards
	 * this constant keeps the old value.
	 */
	private static final String GET_AGGREGATED_URL = Session.getBaseLifestreamApiUrl() + GET_AGGREGATED_METHOD;
	
	
	/**
	 * May be null, in which case run() sends only the session, format, request id, paging and
	 * dev-id parameters.
	 */
	private LifestreamSearchQuery mSearchQuery;

	public LifestreamGetAggregated(LifestreamSearchQuery searchQuery, int pageSize, int pageIndex) {
		super();
		mSearchQuery = searchQuery;
		mPageSize = pageSize;
		mPageIndex = pageIndex;
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		if (mSearchQuery != null) {
			String[] filterTypes = mSearchQuery.getFilterTypes();
			if (filterTypes != null && filterTypes.length > 0) {
				for (String filter : filterTypes) {
					requestURLParams.append("&filterType=" + filter);
				}
			}
			requestURLParams.append("&includeComments=" + (mSearchQuery.isIncludeComments() ? "1" : "0"));
			requestURLParams.append("&includeFirstTime=" + (mSearchQuery.isIncludeFirstTime() ? "1" : "0"));
			requestURLParams.append("&includeMiniUserDetails=" + (mSearchQuery.isIncludeMiniUserDetails() ? "1" : "0"));
			requestURLParams.append("&includeSelf=" + (mSearchQuery.isIncludeSelf() ? "1" : "0"));
			String s = mSearchQuery.getLanguage();
			if (s != null) {
				requestURLParams.append("&language=" + s);
			}
			int i = mSearchQuery.getMaxComments();
			// maxComments is sent only when comments are requested and the value is positive; e.g.
			// includeComments false with maxComments 5 adds nothing.
			if (mSearchQuery.isIncludeComments() && i >= 1) {
				requestURLParams.append("&maxComments=" + i);
			}
			i = mSearchQuery.getMaxItemsPerMember();
			// Values outside 1..50 are left out rather than clamped: 50 is sent, while 0 or 60 are
			// dropped.
			if (i >= 1 && i <= 50) {
				requestURLParams.append("&maxItemsPerMember=" + i);
			}
			i = mSearchQuery.getMostFrequent();
			if (i > 0) {
				requestURLParams.append("&mostFrequent=" + i);
			}
			s = mSearchQuery.getSearchTerms();
			if (s != null) {
				// The search text is URL-encoded as UTF-8, so "red car" goes out as "red+car".
				requestURLParams.append("&search=" + URLEncoder.encode(s, "UTF-8"));
			}
		}
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&pageIndex=" + mPageIndex);
		requestURLParams.append("&pageSize=" + mPageSize);
		requestURLParams.append("&k=" + Session.getDevID());

		String request = GET_AGGREGATED_URL + "?" + requestURLParams;
		// The reply body comes back as a StringBuffer for processResponse() to parse.
		return HttpRequest.sendGetRequest(request);
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamEvent = new LifestreamEvent("getAggregatedResult", data);
		mLifestreamEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}

}
