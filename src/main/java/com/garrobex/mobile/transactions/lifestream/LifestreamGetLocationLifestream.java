/*
 * Fetches the lifestream activity for a single location, page by page. It uses the same
 * search-query parameters as the aggregated feed, plus location-specific ones: tags, radius, a
 * before-activity id and stats. run() builds and sends the GET query, and processResponse() turns
 * the reply's "data" object into a LifestreamEvent named getLocationLifestreamResult.
 * onResponseComplete() then dispatches either that event or an ErrorEvent. The methods share the
 * inherited request id, response object and error fields, so they depend on that call order.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.data.lifestream.LifestreamSearchQuery;
import com.garrobex.mobile.aim.events.ErrorEvent;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetLocationLifestream extends AsyncTransaction {

	/**
	 * Set by processResponse() and dispatched by onResponseComplete() when no error was recorded.
	 */
	private LifestreamEvent mLifestreamEvent;

	private String mLocationId;
	private int mPageSize;
	private int mPageIndex;

	private static final String GET_LOCATION_LIFESTREAM_METHOD = "getLocationLifestream";
	private static final String GET_LOCATION_LIFESTREAM_URL = Session.getBaseLifestreamApiUrl() + GET_LOCATION_LIFESTREAM_METHOD;
	
	private LifestreamSearchQuery mSearchQuery;
	
	public LifestreamGetLocationLifestream(String locationId, LifestreamSearchQuery searchQuery, int pageSize, int pageIndex) {
		super();
		mLocationId = locationId;
		mSearchQuery = searchQuery;
		mPageSize = pageSize;
		mPageIndex = pageIndex;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		// With a null query, only the session, format, request id, location, paging and dev-id
		// parameters are sent.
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
			// maxComments needs both includeComments and a value of at least 1; e.g. 0 is never
			// sent.
			if (mSearchQuery.isIncludeComments() && i >= 1) {
				requestURLParams.append("&maxComments=" + i);
			}
			i = mSearchQuery.getMaxItemsPerMember();
			// Only 1 to 50 passes, so 75 is left out of the query rather than capped.
			if (i >= 1 && i <= 50) {
				requestURLParams.append("&maxItemsPerMember=" + i);
			}
			i = mSearchQuery.getMostFrequent();
			if (i > 0) {
				requestURLParams.append("&mostFrequent=" + i);
			}
			s = mSearchQuery.getSearchTerms();
			if (s != null) {
				requestURLParams.append("&search=" + URLEncoder.encode(s, "UTF-8"));
			}
			// Null or empty tags are omitted; otherwise the value is URL-encoded before it is
			// appended.
			if(!StringUtil.isNullOrEmpty(mSearchQuery.getTags()))
			{
				requestURLParams.append("&tags="+URLEncoder.encode(mSearchQuery.getTags()));
			}
			
			// A radius of zero or less counts as unset and is omitted.
			if(mSearchQuery.getRadius() > 0)
			{
				requestURLParams.append("&radius="+mSearchQuery.getRadius());
			}
			// Omitted when null or empty; otherwise sent URL-encoded.
			if(!StringUtil.isNullOrEmpty(mSearchQuery.getBeforeActivityId()))
			{
				requestURLParams.append("&beforeActivityId="+URLEncoder.encode(mSearchQuery.getBeforeActivityId()));
			}
			// Stats are only requested with the value 1; when includeStats() is false, no
			// parameter is sent at all.
			if(mSearchQuery.includeStats())
			{
				requestURLParams.append("&includeStats=1");
			}
		}
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&locationId=" + mLocationId);
		requestURLParams.append("&pageIndex=" + mPageIndex);
		requestURLParams.append("&pageSize=" + mPageSize);
		requestURLParams.append("&k=" + Session.getDevID());

		String request = GET_LOCATION_LIFESTREAM_URL + "?" + requestURLParams;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamEvent = new LifestreamEvent("getLocationLifestreamResult", data);
		mLifestreamEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		// A recorded error is reported too, as an ErrorEvent that carries the error's message and
		// this request id so listeners can match it to the request. A cancelled call dispatches
		// nothing.
		if (!isCancelled) {
			if (mError == null) {
				mEventManager.dispatchEvent(mLifestreamEvent);
			} else {
				ErrorEvent errEvent = new ErrorEvent(mError.getMessage(), mError);
				errEvent.setRequestId(mRequestId);
				mEventManager.dispatchEvent(errEvent);
			}
		}
	}

}
