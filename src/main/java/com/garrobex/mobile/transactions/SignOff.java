/*
 * Ends a session with a signed GET request that carries the session id given at construction.
 * run() builds the aimsid and format parameters and passes them, with the stored session key, to
 * signRequest. The signed output becomes the query string. Response handling defers entirely to
 * the base class.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SignOff extends AsyncTransaction {

	/**
	 * Sent as aimsid in place of the shared session's id. It can be replaced through setSessionId
	 * before run().
	 */
	private String mSessionId;
	private String mSessionKey;
	
	private static final String SIGN_OFF_METHOD = "aim/endSession";
	private static final String SIGN_OFF_URL = Session.getBaseApiUrl() + SIGN_OFF_METHOD;

	
	public SignOff(String sitrepId, String sessionKey) {		
		super();
		mSessionId = sitrepId;
		mSessionKey = sessionKey;
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {
		StringBuilder requestURLParams = new StringBuilder();
		String theMethod = "GET";
		String aimsid = getSessionId();
		requestURLParams.append("aimsid=" + aimsid);
		requestURLParams.append("&f=json");
		
		// Signs with the key passed to the constructor. The method and URL given here are the same
		// ones used to send the request.
		String signedParams = signRequest(theMethod, SIGN_OFF_URL, requestURLParams.toString(), mSessionKey);
		StringBuffer signOffResult = HttpRequest.sendGetRequest(SIGN_OFF_URL + "?" + signedParams.toString());

		return signOffResult;
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, NoSuchAlgorithmException, IOException, JSONException {
		super.processResponse(responseBuffer);
	}

	@Override
	public void onResponseComplete(boolean wasCancelled) {
		super.onResponseComplete(wasCancelled);
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String aimSessionId) {
		this.mSessionId = aimSessionId;
	}
	
	
}
