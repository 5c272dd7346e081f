/*
 * Creates an IMServ on the server through one GET request and reports its id and name through an
 * event. The constructor settles the display name and run() builds the request around it.
 * processResponse() then pulls the ids from the JSON "data" object, and onResponseComplete()
 * dispatches a CreateIMServEvent stamped with the request id so listeners can match it to their
 * request.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.CreateIMServEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateIMServ extends AsyncTransaction {

	private static final String CREATE_IMSERV_METHOD = "imserv/create";
	private static final String CREATE_IMSERV_URL = Session.getBaseApiUrl() + CREATE_IMSERV_METHOD;

	/**
	 * These are filled only by processResponse(). The id and name stay null when the reply has no
	 * data object or lacks those keys.
	 */
	private String mFriendlyName;
	private String mIMServId;
	private String mIMServName;

	public CreateIMServ(String name) {
		// A null or empty name falls back to "Chat", so the description and friendly parameters
		// always carry a value.
		if (!StringUtil.isNullOrEmpty(name)) {
			mFriendlyName = name;
		} else {
			mFriendlyName = "Chat";
		}
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {
		StringBuilder requestURLParams = new StringBuilder();

		// The same encoded name is sent as both the description and the friendly parameter.
		String friendlyName = URLEncoder.encode(mFriendlyName);
		String sessionParam = "aimsid=" + URLEncoder.encode(mSession.getSessionId());
		String devIdParam = Session.getDevID();

		requestURLParams.append(sessionParam);
		requestURLParams.append("&allowJoinRequest=false");
		requestURLParams.append("&archive=1");	
		requestURLParams.append("&description=" + friendlyName);
		requestURLParams.append("&displayType=withMembers");
		requestURLParams.append("&domain=groupchat.aim.com");		
		requestURLParams.append("&enabled=true");
		requestURLParams.append("&f=json");
		requestURLParams.append("&friendly=" + friendlyName);
		requestURLParams.append("&imReplyType=imserv");
		requestURLParams.append("&k=" + devIdParam);
		requestURLParams.append("&membershipPolicy=restricted");
		// Sends this transaction's request id, which onResponseComplete() also sets on the event.
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&searchable=false");
		// Repeating a key sends several values for one parameter: three roles may send IMs and
		// four roles may view the archive.
		requestURLParams.append("&sendIMs=owner");
		requestURLParams.append("&sendIMs=member");
		requestURLParams.append("&sendIMs=editor");
		requestURLParams.append("&supportOLMs=false");
		requestURLParams.append("&viewArchive=owner");
		requestURLParams.append("&viewArchive=member");
		requestURLParams.append("&viewArchive=editor");
		requestURLParams.append("&viewArchive=moderator");

		String requestURL = CREATE_IMSERV_URL + "?" + requestURLParams.toString();

		return executeGetRequest(requestURL);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
	JSONException {
		super.processResponse(response);

		throwOnError();

		// The ids are read only when a response object exists and no error was recorded. optString
		// with a null fallback leaves a missing key as null rather than an empty string.
		if (mResponseObject != null && mError == null) {

			JSONObject dataObj = mResponseObject.optJSONObject("data");

			if (dataObj != null) {
				mIMServId = dataObj.optString("imserv", null);
				mIMServName = dataObj.optString("group", null);
			}
		}
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// Every non-cancelled completion dispatches the event, even when the ids are null, so
		// listeners must cope with a creation that returned nothing.
		if (!cancelled){

			CreateIMServEvent imservCreatedEvent = new CreateIMServEvent(mIMServId, mIMServName);
			imservCreatedEvent.setRequestId(mRequestId);

			mEventManager.dispatchEvent(imservCreatedEvent);
		}
	}	
}
