/*
 * Fetches one page of a lifestream, for a user or an activity owner, from the lifestream API and
 * sends the result out as an event. run builds a GET query from the session, paging values,
 * optional filter types and the owner id, then sends it. processResponse wraps the response's data
 * object in a LifestreamEvent. onResponseComplete dispatches that event, so it depends on
 * processResponse having run first. The event is not dispatched if the transaction was cancelled
 * or mError is set.
 */
package com.garrobex.mobile.transactions.lifestream;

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
 * Get single lifestream
 * 
 */
public class LifestreamGetSingleLifestream extends AsyncTransaction {

	private static final String GET_SINGLE_LIFESTREAM_METHOD = "getSingle";
	/**
	 * Built once, when the class loads, by appending the method name to the lifestream base URL.
	 */
	private static final String GET_SINGLE_LIFESTREAM_URL = Session.getBaseLifestreamApiUrl() + GET_SINGLE_LIFESTREAM_METHOD;

	private LifestreamEvent mLifestreamEvent;

	private boolean mIsUserLifestream;
	private String mActivityOwnerId;
	private String[] mFilterTypes;
	private int mPageSize;
	private int mPageIndex;

	/**
	 * Get single lifestream
	 * 
	 * @param isUserLifestream Is this lifestream represents user
	 * @param activityOwnerId User or activity Id
	 * @param filterTypes Filter certain types
	 * @param pageSize Page size
	 * @param pageIndex Page number
	 */
	public LifestreamGetSingleLifestream(boolean isUserLifestream, String activityOwnerId, String[] filterTypes, int pageSize, int pageIndex) {
		mIsUserLifestream = isUserLifestream;
		mActivityOwnerId = activityOwnerId;
		mFilterTypes = filterTypes;
		mPageSize = pageSize;
		mPageIndex = pageIndex;
	}

	/**
	 * Get single lifestream
	 * 
	 * @param activityOwnerId User or activity Id
	 * @param pageSize Page size
	 * @param pageIndex Page number
	 */
	public LifestreamGetSingleLifestream(String activityOwnerId, int pageSize, int pageIndex) {
		// A lifestream built this way uses no filter types and is not marked as a user lifestream,
		// so its result event type is getSingleLifestreamResult.
		this(false, activityOwnerId, null, pageSize, pageIndex);
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		// A null or empty array adds no filterType parameter. Each filter adds its own repeated
		// parameter without encoding, so ["a","b"] gives "&filterType=a&filterType=b".
		if (mFilterTypes != null && mFilterTypes.length > 0) {
			for (String filter : mFilterTypes) {
				requestURLParams.append("&filterType=" + filter);
			}
		}
		requestURLParams.append("&pageSize=" + mPageSize);
		requestURLParams.append("&pageIndex=" + mPageIndex);
		requestURLParams.append("&k=" + Session.getDevID());
		// Only the owner id is URL-encoded here. A null id makes URLEncoder.encode throw a
		// NullPointerException before any request is sent.
		requestURLParams.append("&t=" + URLEncoder.encode(mActivityOwnerId, "UTF-8"));
		requestURLParams.append("&language=" + mSession.getLanguage());

		String request = GET_SINGLE_LIFESTREAM_URL + "?" + requestURLParams;

		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);

		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");

		// The flag chosen in the constructor decides which event type listeners receive for the
		// same data.
		if (mIsUserLifestream) {
			mLifestreamEvent = new LifestreamEvent("getUserLifestreamResult", data);
		}
		else {
			mLifestreamEvent = new LifestreamEvent("getSingleLifestreamResult", data);
		}
		mLifestreamEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		// A result is dispatched only on success. After a failure or a cancel, listeners get
		// nothing.
		if (mError == null && !cancelled) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}
}
