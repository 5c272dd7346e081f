/*
 * Sets a friendly name for the given imserv id. It sends the session id, the id, the encoded name
 * and the developer id as a GET query, then raises any error from the parsed response.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetIMServSettings extends AsyncTransaction {

	private final static String SET_IMSERV_SETTINGS_METHOD = "imserv/setSettings";
	private static final String SET_IMSERV_SETTINGS_URL = Session.getBaseApiUrl() + SET_IMSERV_SETTINGS_METHOD;

	private String mImServId;
	private String mFriendlyName;

	public SetIMServSettings(String imServ, String friendlyName) {
		mImServId = imServ;
		mFriendlyName = friendlyName;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {

		String url = SET_IMSERV_SETTINGS_URL;

		String params = "aimsid=" + mSession.getSessionId();
		params += "&f=json";
		// The id goes in without URL encoding, unlike the friendly name, so it must already be
		// valid query text.
		params += "&imserv=" + mImServId;
		params += "&friendly=" + URLEncoder.encode(mFriendlyName);
		params += "&k=" + Session.getDevID();
		url = url + "?" + params;

		return executeGetRequest(url);

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

		// The base class parses the response before throwOnError checks it.
		super.processResponse(response);
		throwOnError();
	}

}
