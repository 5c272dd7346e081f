/*
 * Sends a lifestream user preference (the push status for a service, and optionally the
 * first-time-experience flag) taken from a caller-supplied LifestreamEvent. run builds the GET
 * query from that event. processResponse only performs the base parsing and the throwOnError call.
 * On success, onResponseComplete changes the type of that same event and dispatches it.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Set user preference
 * 
 */
public class LifestreamSetUserPreference extends AsyncTransaction {

	private static final String SET_USER_PREFERENCE_METHOD = "setUserPreference";
	private static final String SET_USER_PREFERENCE_URL = Session.getBaseLifestreamApiUrl() + SET_USER_PREFERENCE_METHOD;

	private LifestreamEvent mLifestreamEvent;

	/**
	 * Set user preference
	 * 
	 * @param source Parameter object
	 */
	public LifestreamSetUserPreference(LifestreamEvent source) {
		mLifestreamEvent = source;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&k=" + Session.getDevID());
		// hideFTUX is sent only when the event asks for it to be updated. Booleans are
		// concatenated as "true" or "false", not as 1 or 0.
		if (mLifestreamEvent.isUpdateFTUX()) {
			requestURLParams.append("&hideFTUX=" + mLifestreamEvent.isHideFTUX());
		}
		// The service value is appended without URL encoding. No request id is included in this
		// query.
		requestURLParams.append("&service=" + mLifestreamEvent.getService() + "&pushStatus=" + mLifestreamEvent.isPushStatus());

		return executeGetRequest(SET_USER_PREFERENCE_URL + "?" + requestURLParams.toString());
	}

	@Override
	public void processResponse(String responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);
		throwOnError();
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		if (mError == null && !cancelled) {
			// The caller's own event object is changed to type preferenceSettingResult before it
			// is dispatched.
			mLifestreamEvent.setType("preferenceSettingResult");
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}
}
