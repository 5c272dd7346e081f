/*
 * Publishes the user's presence state, plus an away message when away, and reads back the server's
 * copy of the user. run() takes the state and message from the event's User. processResponse fails
 * on an error status, then builds a User from the reply's data object. onResponseComplete
 * dispatches that User as a presence update result, unless an error was recorded or the call was
 * cancelled.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetState extends AsyncTransaction {
	private static final String SET_STATE_METHOD = "presence/setState";
	private static final String SET_STATE_URL = Session.getBaseApiUrl() + SET_STATE_METHOD;

	private UserEvent mUserEvent;
	/**
	 * Set only by processResponse after the error check, so it is null whenever the reply was
	 * rejected.
	 */
	private User mMyInfo;

	public SetState(UserEvent userEvent) {
		super();
		mUserEvent = userEvent;
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		User user = mUserEvent.getUser();
		// The state is appended as given; a null state is sent as "null" and then makes the equals
		// check below throw.
		requestURLParams.append("&view=" + user.getState());
		// The away message is sent only for the exact state "away" and only when one exists.
		if (user.getState().equals("away") && user.getAwayMessage() != null) {
			requestURLParams.append("&away=" + URLEncoder.encode(user.getAwayMessage()));
		}

		StringBuffer setStateResult = HttpRequest.sendGetRequest(SET_STATE_URL + "?" + requestURLParams.toString());

		return setStateResult;
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);
		// Must come before reading data, so an error reply never reaches the User parse.
		throwOnError();

		JSONObject jsonData = mResponseObject.getJSONObject("data");
		mMyInfo = new User(jsonData);
	}

	@Override
	public void onResponseComplete(boolean wasCancelled) {
		super.onResponseComplete(wasCancelled);

		if (mError == null && !wasCancelled) {
			UserEvent event = new UserEvent("presenceStateUpdateResult", mMyInfo);
			mEventManager.dispatchEvent(event);
		}
	}
}
