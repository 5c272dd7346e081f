/*
 * Removes one member from an imserv through imserv/remove. It sends the session id, the imserv id
 * and the UTF-8 encoded member name. Both response hooks only delegate to the base class, so no
 * event or listener reports the result.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class RemoveIMServMember extends AsyncTransaction {

	/**
	 * Static, so the base URL is read once when the class is initialized.
	 */
	private static final String	REMOVE_IMSERV_MEMBER_URL = Session.getBaseApiUrl() + "imserv/remove";
	private String	mImservName;
	private String	mMember;
	
	private static final String	REMOVE_IMSERV_MEMBER_METHOD	= "imserv/remove";
	
	public RemoveIMServMember(String imservName, String member) {
		mImservName = imservName;
		mMember = member;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String aimSIdParam = "aimsid=" + mSession.getSessionId();
		String fJSONParam = "&f=json";
		// The imserv id is appended as given; the member name is URL-encoded.
		String imservQueryParam = "&imserv=" + mImservName;
		String memberQueryParam = "&t=" + URLEncoder.encode(mMember, "UTF-8");
		return executeGetRequest(REMOVE_IMSERV_MEMBER_URL + "?" + aimSIdParam + fJSONParam + imservQueryParam + memberQueryParam);
	}	
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		super.processResponse(response);
	}
	
	/**
	 * Only delegates, so the caller receives no result from this transaction itself.
	 */
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);
	}
}
