/*
 * Requests the list of lifestream services, optionally in a given language, and dispatches the
 * reply's "data" object as a LifestreamGetServicesEvent tagged with the request id. Besides the
 * session id, request id and dev id, the query carries a value read from the session's auth token
 * through geta(), so the session must hold an auth token when run() is called. processResponse()
 * must finish before onResponseComplete(), which dispatches only when no error was recorded and
 * the call was not cancelled.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.events.LifestreamGetServicesEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetServices extends AsyncTransaction {

	private static final String LIFESTREAM_GET_SERVICES = "getServices";
	private LifestreamGetServicesEvent mLifestreamGetServicesEvent;
	/**
	 * Read from Globals when the object is created, not when run() executes.
	 */
	private Session mSession = Globals.getSession();
	private String mLanguage;

	public LifestreamGetServices(String language) {
		super();
		mLanguage = language;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {

		StringBuffer paramString = new StringBuffer();

		paramString.append("aimsid=" + mSession.getSessionId());
		paramString.append("&f=json");
		paramString.append("&r=" + mRequestId);
		paramString.append("&k=" + Session.getDevID());
		// getAuthToken() is dereferenced directly, so a session without a token makes run() throw
		// a NullPointerException.
		paramString.append("&a=" + mSession.getAuthToken().geta());
		// Only null is skipped; an empty language still adds "&language=" with no value.
		if (mLanguage != null) {
			paramString.append("&language=" + mLanguage);
		}
		String request = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_SERVICES + "?" + paramString;
		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamGetServicesEvent = new LifestreamGetServicesEvent(data);
		mLifestreamGetServicesEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (mError == null && !isCancelled) {
			mEventManager.dispatchEvent(mLifestreamGetServicesEvent);
		}
	}
}
