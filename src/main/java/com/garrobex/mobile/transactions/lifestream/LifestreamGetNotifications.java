/*
 * Fetches lifestream notifications, optionally limited in count and language, and dispatches the
 * reply's "data" object as a notificationsReceived LifestreamEvent. Both constructors take the
 * session from Globals at creation time, and run() builds the GET query from it. processResponse()
 * parses and checks the reply, and onResponseComplete() dispatches the event only when no error
 * was recorded and the call was not cancelled.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetNotifications extends AsyncTransaction {

	private static final String LIFESTREAM_GET_NOTIFICATIONS = "getNotifications";
	private static final String LIFESTREAM_GET_NOTIFICATIONS_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_NOTIFICATIONS;

	/**
	 * Assigned in each constructor from Globals; run() uses this field for the session id.
	 */
	private Session mSession;
	private int mMaxItems;
	private String mLanguage;

	private LifestreamEvent mLifestreamEvent;

	/**
	 * Leaves mMaxItems at 0 and mLanguage null, so neither optional parameter is sent.
	 */
	public LifestreamGetNotifications() {
		super();
		mSession = Globals.getSession();
	}

	public LifestreamGetNotifications(int maxItems, String language) {
		super();
		mMaxItems = maxItems;
		mLanguage = language;
		mSession = Globals.getSession();
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {

		StringBuffer paramString = new StringBuffer();
		paramString.append("aimsid=" + mSession.getSessionId());
		paramString.append("&f=json");
		paramString.append("&k=" + Session.getDevID());
		// An empty language string is treated like null and omitted.
		if (mLanguage != null && mLanguage.length() > 0) {
			paramString.append("&language=" + mLanguage);
		}
		// A zero or negative count means no maxItems parameter; e.g. 20 sends "&maxItems=20".
		if (mMaxItems > 0) {
			paramString.append("&maxItems=" + mMaxItems);
		}
		String request = LIFESTREAM_GET_NOTIFICATIONS_URL + "?" + paramString;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		// No request id is set on this event, and none is sent in the query.
		mLifestreamEvent = new LifestreamEvent("notificationsReceived", data);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}
}
