package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.Group;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Add group transaction
 */
public class AddGroup extends AsyncTransaction {

	private static final String ADD_GROUP_METHOD = "buddylist/addGroup";

	/**
	 * Built once at class initialization from the base API URL.
	 */
	private static final String ADD_GROUP_URL = Session.getBaseApiUrl() + ADD_GROUP_METHOD;

	private String mGroup;

	public AddGroup(String group) {
		mGroup = group;
	}

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException {

		// Build request URL
		StringBuilder requestURLBuilder = new StringBuilder();

		// Create session id parameter
		String sessionIdParam = "aimsid=" + mSession.getSessionId();

		// Add group parameter
		String groupParam = "&group=" + URLEncoder.encode(mGroup);

		// Combine request url with parameters
		String requestURL = requestURLBuilder.append(ADD_GROUP_URL).append("?")
				.append(sessionIdParam + "&f=json" + groupParam).toString();

		// Send GET request to server to execute add group
		StringBuffer response = null;
			response = HttpRequest.sendGetRequest(requestURL);

		return response;
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException,
			NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		// Runs after base parsing, so the status fields are already set when the error check runs.
		throwOnError();
	}

	/**
	 * Fires after addGroup has been requested.
	 * If addGroup was successful, event type "groupAddResult" will be dispatched.
	 */
	@Override
	public void onResponseComplete(boolean cancelled) {
		// Base completion handling runs before any event is dispatched.
		super.onResponseComplete(cancelled);

		// Only an error-free, uncancelled response dispatches "groupAddResult"; failures dispatch
		// nothing.
		if ((mError == null) && (!cancelled)) {
			Group group = new Group();
			group.setLabel(mGroup);

			BuddyListEvent event = new BuddyListEvent("groupAddResult", null, group, null, mStatusCode,
					mStatusText, mStatusDetailCode);

			mEventManager.dispatchEvent(event);
		}
	}
}
