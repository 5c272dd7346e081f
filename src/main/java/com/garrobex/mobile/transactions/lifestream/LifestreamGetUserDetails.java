/*
 * Looks up the lifestream service accounts linked to a user and dispatches them as a
 * userDetailReceived event. run builds a query that carries the auth token's a value and a
 * timestamp, and sends it with HttpRequest.sendGetRequest. processResponse takes the response's
 * data object. onResponseComplete dispatches the event if there was no error and no cancel.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get lifestream user details (look up lifestream service accounts associated
 * with AIM user)
 * 
 */
public class LifestreamGetUserDetails extends AsyncTransaction {

	private static final String LIFESTREAM_GET_USERDETAILS = "getUserDetails";

	private LifestreamEvent mLifestreamEvent;
	/**
	 * The session is captured when the object is created. Its auth token must exist by the time
	 * run is called.
	 */
	private Session mSession = Globals.getSession();

	private String mTarget;

	/**
	 * Get lifestream user details
	 * 
	 * @param target
	 *            User name to look up (optional)
	 */
	public LifestreamGetUserDetails(String target) {
		mTarget = target;
	}

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
		StringBuffer paramString = new StringBuffer();

		paramString.append("aimsid=" + mSession.getSessionId());
		paramString.append("&f=json");
		paramString.append("&r=" + mRequestId);
		paramString.append("&k=" + Session.getDevID());
		paramString.append("&a=" + mSession.getAuthToken().geta());
		// Host time adjusted by the seconds elapsed on the client since the token was issued
		long now = new Date().getTime() / 1000L;
		// Example: host time 1000, token client time 900, now 950. Then ts = 1000 + (950 - 900) =
		// 1050. The difference is already whole seconds, so floor changes nothing and the long
		// cast only converts the type.
		long ts = (long) (mSession.getAuthToken().getHostTime() + Math.floor(now - mSession.getAuthToken().getClientTime()));
		paramString.append("&ts=" + ts);

		// The target is optional. When it is null the t parameter is left out entirely.
		if (mTarget != null) {
			paramString.append("&t=" + URLEncoder.encode(mTarget, "UTF-8"));
		}

		String request = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_USERDETAILS + "?" + paramString;

		// This request does not use executeGetRequest. It calls HttpRequest.sendGetRequest
		// directly and returns its StringBuffer, and that matches the StringBuffer overload of
		// processResponse.
		return HttpRequest.sendGetRequest(request);
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);

		// The data object is read only after the base parsing and this check have run.
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamEvent = new LifestreamEvent("userDetailReceived", data);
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
