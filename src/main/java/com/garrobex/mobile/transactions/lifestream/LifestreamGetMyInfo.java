/*
 * run() sends only the session id, format and dev id, so no request id goes out or is attached to
 * the event. processResponse() must finish before onResponseComplete(), which dispatches the event
 * built there only when no error was recorded and the call was not cancelled.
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

/**
 * Fetches getMyInfo and dispatches its "data" object as a myInfoReceived event.
 */
public class LifestreamGetMyInfo extends AsyncTransaction {

	private static final String LIFESTREAM_GET_MYINFO = "getMyInfo";
	private LifestreamEvent mMyInfoEvent;
	/**
	 * Taken from Globals once, when the transaction object is created; run() reads the session id
	 * through this field.
	 */
	private Session mSession = Globals.getSession();

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {

		StringBuffer paramString = new StringBuffer();
		paramString.append("aimsid=" + mSession.getSessionId());
		paramString.append("&f=json");
		paramString.append("&k=" + Session.getDevID());
		// The URL is rebuilt on each run from Session's current base lifestream URL instead of
		// being held in a constant.
		String request = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_MYINFO + "?" + paramString;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		// The aim LifestreamEvent has no LifestreamMyInfo constructor: the event is built from the
		// "data" object itself.
		mMyInfoEvent = new LifestreamEvent("myInfoReceived", data);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mMyInfoEvent);
		}
	}
}
