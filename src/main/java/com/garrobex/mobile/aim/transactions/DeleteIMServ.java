/*
 * Deletes the named IMServ with one GET request carrying the session id, the JSON format flag and
 * the name. The reply is only parsed by the base class and completion is passed straight to it, so
 * this class yields no event or result.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class DeleteIMServ extends AsyncTransaction {

	private static final String DELETE_IMSERV_METHOD = "imserv/delete";
	private static final String DELETE_IMSERV_URL = Session.getBaseApiUrl() + DELETE_IMSERV_METHOD;

	private String mImservName;

	public DeleteIMServ(String imservName) {
		mImservName = imservName;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {
		StringBuilder requestURLParams = new StringBuilder();

		String sessionParam = "aimsid=" + mSession.getSessionId();
		// The name is appended exactly as given, so the caller must pass a value that is already
		// valid in a query string.
		String imservParam = "&imserv=" + mImservName;

		requestURLParams.append(sessionParam);		
		requestURLParams.append("&f=json");
		requestURLParams.append(imservParam);

		String requestURL = DELETE_IMSERV_URL + "?" + requestURLParams.toString();

		return executeGetRequest(requestURL);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
	JSONException {
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);
	}

}
