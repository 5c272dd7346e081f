/*
 * Runs a lifestream search for members, topics or locations, using the fields of a
 * LifestreamSearchQuery, and dispatches the result as a searchResult event. run turns each set
 * query field into a parameter. Flags are always sent, while numbers, strings and coordinates are
 * sent only when they hold a usable value. It then adds the request id, paging values and dev key
 * and sends the request. processResponse wraps the data object, and onResponseComplete dispatches
 * it if there was no error and no cancel.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.data.lifestream.LifestreamSearchQuery;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Members, topics and locations search
 * 
 */
public class LifestreamSearch extends AsyncTransaction {

	private static final String SEARCH_METHOD = "search";

	private static final String SEARCH_URL = Session.getBaseLifestreamApiUrl() + SEARCH_METHOD;

	private LifestreamEvent mLifestreamEvent;

	private LifestreamSearchQuery mSearchQuery;
	private int mPageSize;
	private int mPageIndex;

	/**
	 * Members, topics and locations search
	 * 
	 * @param searchQuery Parameter object
	 * @param pageSize Page size
	 * @param pageIndex Page number
	 */
	public LifestreamSearch(LifestreamSearchQuery searchQuery, int pageSize, int pageIndex) {
		mSearchQuery = searchQuery;
		mPageSize = pageSize;
		mPageIndex = pageIndex;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		// A null query still produces a valid request with only the session, format, request id,
		// paging values and dev key.
		if (mSearchQuery != null) {
			String[] filterTypes = mSearchQuery.getFilterTypes();
			if (filterTypes != null && filterTypes.length > 0) {
				for (String filter : filterTypes) {
					requestURLParams.append("&filterType=" + filter);
				}
			}

			// boolean
			requestURLParams.append("&includeComments=" + (mSearchQuery.isIncludeComments() ? "1" : "0"));
			// Every include flag is always sent as 1 or 0, so when a flag is false the query still
			// carries an explicit 0.
			requestURLParams.append("&includeFirstTime=" + (mSearchQuery.isIncludeFirstTime() ? "1" : "0"));
			requestURLParams.append("&includeMiniUserDetails=" + (mSearchQuery.isIncludeMiniUserDetails() ? "1" : "0"));
			requestURLParams.append("&includeSelf=" + (mSearchQuery.isIncludeSelf() ? "1" : "0"));

			String s = mSearchQuery.getLanguage();
			if (s != null) {
				requestURLParams.append("&language=" + s);
			}

			int i = mSearchQuery.getMaxComments();
			// maxComments is sent only when comments are requested and the value is at least 1.
			// For example, includeComments false with maxComments 5 sends nothing.
			if (mSearchQuery.isIncludeComments() && i >= 1) {
				requestURLParams.append("&maxComments=" + i);
			}

			i = mSearchQuery.getMaxItemsPerMember();
			// Only values from 1 to 50 are passed through. A value of 60 or of 0 is dropped rather
			// than clamped.
			if (i >= 1 && i <= 50) {
				requestURLParams.append("&maxItemsPerMember=" + i);
			}

			i = mSearchQuery.getMostFrequent();
			// Zero or a negative value leaves mostFrequent out.
			if (i > 0) {
				requestURLParams.append("&mostFrequent=" + i);
			}

			s = mSearchQuery.getSearchTerms();
			if (s != null) {
				// Free-text values (terms, tags, beforeActivityId) are UTF-8 encoded. The language
				// and filter types are appended raw.
				requestURLParams.append("&terms=" + URLEncoder.encode(s, "UTF-8"));
			}

			s = mSearchQuery.getTags();
			if (s != null) {
				requestURLParams.append("&tags=" + URLEncoder.encode(s, "UTF-8"));
			}

			// NaN marks an unset coordinate, and each coordinate is checked on its own. So lat NaN
			// with lon 0.0 sends only lon=0.0.
			if (!Double.isNaN(mSearchQuery.getLat())) {
				requestURLParams.append("&lat=" + mSearchQuery.getLat());
			}

			if (!Double.isNaN(mSearchQuery.getLon())) {
				requestURLParams.append("&lon=" + mSearchQuery.getLon());
			}

			if (!Double.isNaN(mSearchQuery.getRadius())) {
				requestURLParams.append("&radius=" + mSearchQuery.getRadius());
			}

			s = mSearchQuery.getBeforeActivityId();
			if (s != null) {
				requestURLParams.append("&beforeActivityId=" + URLEncoder.encode(s, "UTF-8"));
			}
		}

		// These are always appended, after all the query fields.
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&pageIndex=" + mPageIndex);
		requestURLParams.append("&pageSize=" + mPageSize);
		requestURLParams.append("&k=" + Session.getDevID());

		String request = SEARCH_URL + "?" + requestURLParams;

		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);

		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamEvent = new LifestreamEvent("searchResult", data);
		mLifestreamEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		if (mError == null && !cancelled) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}
}
