/*
 * Changes the user's presence state on the server and publishes the server's view of the user
 * afterward. run sends the state as the view parameter, and adds the encoded away message only for
 * the away state when a message exists. processResponse pulls data.myInfo out of the parsed reply
 * into a User and keeps its raw JSON. onResponseComplete then dispatches a
 * presenceStateUpdateResult event carrying both.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 **
 * Sets the presence state; the updated info is read from response.data.myInfo
 */

public class SetState extends AsyncTransaction
{
	private static final String	SET_STATE_METHOD = "presence/setState";
	private static final String	SET_STATE_URL	= Session.getBaseApiUrl() + SET_STATE_METHOD;

	private UserEvent						mUserEvent;

	private User							mMyInfo;
	private JSONObject						mMyInfoObj;

	public SetState(UserEvent userEvent)
	{
		mUserEvent = userEvent;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		User user = mUserEvent.getUser();
		requestURLParams.append("&view=" + user.getState());
		// The away message is sent only when the state is exactly "away"; any other state drops it
		// even if one is set.
		if (user.getState().equals("away") && (user.getAwayMessage() != null))
			requestURLParams.append("&away=" + URLEncoder.encode(user.getAwayMessage()));

		return executeGetRequest(SET_STATE_URL + "?" + requestURLParams.toString());
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		throwOnError();

		// When mResponseObject is null, both fields stay null, so any event dispatched below
		// carries nulls.
		if (mResponseObject != null)
		{
			JSONObject data = mResponseObject.getJSONObject("data");
			mMyInfoObj = data != null ? data.optJSONObject("myInfo") : null;
			mMyInfo = new User(mMyInfoObj);
		}
	}

	@Override
	public void onResponseComplete(boolean isCancelled)
	{
		super.onResponseComplete(isCancelled);

		// If there wasn't an error then send a an event
		if (mError == null && !isCancelled)
		{
			UserEvent event = new UserEvent("presenceStateUpdateResult", mMyInfo, mMyInfoObj);
			mEventManager.dispatchEvent(event);
		}
	}
}
