/*
 * Asks the preference/get API for selected preferences of the session and reports them as a
 * PreferenceEvent. The caller chooses the preferences by the keys of the map given to the
 * constructor, and each key is sent as a key=1 parameter. processResponse builds the event from
 * the reply's data object, and onResponseComplete dispatches it only when there was no error and
 * the request was not cancelled.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.events.PreferenceEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPreference extends AsyncTransaction {

	private static final String GET_PREFERENCE_METHOD = "preference/get";
	
	private Session mSession = Globals.getSession();
	
	/**
	 * Only the keys are read; the Integer values never reach the request. A null map asks for no
	 * particular preference.
	 */
	private HashMap<String, Integer> mPrefsToReturn = null;
	
	private PreferenceEvent mEvent;
	
	public GetPreference(HashMap<String, Integer> prefsToReturn) {
		super();
		mPrefsToReturn = prefsToReturn;
	}

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
		return getPreference();

	}

	private StringBuffer getPreference() throws MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		if(mPrefsToReturn != null) {
			// HashMap gives no fixed order, so the parameter order can vary. For example, keys "a"
			// and "b" give "&a=1&b=1" or "&b=1&a=1".
			for(String key: mPrefsToReturn.keySet()) {
				// each requested preference is passed as <key>=1
				requestURLParams.append("&" + key + "=1");
			}
		}

		// The base API URL is read on each run, as in GetPermitDeny.
		String urlString = Session.getBaseApiUrl() + GET_PREFERENCE_METHOD + "?" + requestURLParams.toString();
				
		return HttpRequest.sendGetRequest(urlString);

	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {

		super.processResponse(response);

		// A reply without "data" leaves mEvent unset.
		if(mResponseObject.has("data")) {
			JSONObject dataObject = mResponseObject.getJSONObject("data");
			if(dataObject != null) {
				mEvent = new PreferenceEvent(dataObject);
			}
		}
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		// An error or a cancel dispatches nothing, and no fallback event is built.
		if(mError == null && !cancelled) {
			mEventManager.dispatchEvent(mEvent);
		}
	}

}
