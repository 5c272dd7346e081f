/*
 * Sends one GET request to the completeFTUX API method for the current session. The base
 * transaction parses the reply, and nothing is read from it or dispatched here.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class CompleteFtux extends AsyncTransaction {

	private static final String COMPLETE_FTUX_METHOD = "aim/completeFTUX";
	private static final String COMPLETE_FTUX_URL = Session.getBaseApiUrl()
			+ COMPLETE_FTUX_METHOD;

	public CompleteFtux() {

	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {
		// Parameters are joined in a fixed order: session id, client type, response format, then
		// the dev key. Only the session id and client type are URL-encoded.
		StringBuilder requestURLParams = new StringBuilder();

		String sessionParam = "aimsid=" + URLEncoder.encode(mSession.getSessionId());
		String clientTypeParamValue = "Travolta Android";
		String clientTypeParam = "&clientType=" + URLEncoder.encode(clientTypeParamValue);
		String devIdParam = "&k=" + Session.getDevID();

		requestURLParams.append(sessionParam);
		requestURLParams.append(clientTypeParam);			
		requestURLParams.append("&f=json");
		requestURLParams.append(devIdParam);

		String requestURL = COMPLETE_FTUX_URL + "?" + requestURLParams.toString();
		
		return executeGetRequest(requestURL);
	}

	@Override
	public void processResponse(String response)  throws IllegalStateException, IOException, NoSuchAlgorithmException,
	JSONException {
		// Only the base parsing runs. This class reads no field of the parsed response and raises
		// no event.
		super.processResponse(response);

	}

}
