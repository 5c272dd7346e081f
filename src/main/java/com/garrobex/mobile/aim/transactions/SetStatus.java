/*
 * Sets or clears the user's status message, optionally with media ids, a location id and push
 * services, and announces the result as a UserEvent. Two constructors take the message from a
 * UserEvent's user, and the third takes a plain string. run uses whichever source is present, and
 * processResponse keeps the "response" object of the reply. onResponseComplete chooses between an
 * update event and a clear event based on the message.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.UserEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SetStatus extends AsyncTransaction
{
	private static final String	SET_STATUS_METHOD	= "presence/setStatus";
	private static final String	SET_STATUS_URL	= Session.getBaseApiUrl() + "presence/setStatus";

	private UserEvent						mUserEvent;
	/**
	 * mStatusString is used only when no UserEvent was given, and only the locationId constructor
	 * sets mLocationId.
	 */
	private String							mLocationId, mPushServices, mStatusString;

	private JSONObject						mResultData;

	public SetStatus(UserEvent userEvent)
	{
		mUserEvent = userEvent;
	}

	public SetStatus(UserEvent userEvent, String locationId, String pushServices)
	{
		mUserEvent = userEvent;
		mLocationId = locationId;
		mPushServices = pushServices;
	}

	public SetStatus(String statusString, String pushServices)
	{

		mStatusString = statusString;
		mPushServices = pushServices;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		if (mUserEvent != null)
		{
			List<String> statusMediaIds = mUserEvent.getStatusMediaIds();
			if (statusMediaIds != null)
			{
				for (int i = 0; i < statusMediaIds.size(); i++)
					requestURLParams.append("&mediaId=" + statusMediaIds.get(i));
			}
			String statusMessage = mUserEvent.getUser().getStatusMessage();
			// A null message is still sent, as an empty statusMsg value.
			requestURLParams.append("&statusMsg=" + (statusMessage == null ? "" : URLEncoder.encode(statusMessage)));
		}
		else if (mStatusString != null)
		{
			requestURLParams.append("&statusMsg=" + URLEncoder.encode(mStatusString));
		}

		if (mLocationId != null)
			requestURLParams.append("&locationId=" + mLocationId);

		if (mPushServices != null)
			requestURLParams.append("&pushServices=" + mPushServices);

		return executeGetRequest(SET_STATUS_URL + "?" + requestURLParams.toString());
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		throwOnError();

		// The raw reply is parsed again here to keep its response object, which only the
		// plain-string path puts into the event.
		mResultData = new JSONObject(response).optJSONObject("response");
	}

	@Override
	public void onResponseComplete(boolean isCancelled)
	{
		super.onResponseComplete(isCancelled);

		// If there wasn't an error then send a an
		// event
		if (mError == null && !isCancelled)
		{
			String eventType = "statusMsgUpdateResult";
			UserEvent statusUpdate;
			if (mUserEvent != null)
			{
				// A null or empty message selects the clear event; for example, a status string of
				// "" yields statusMsgClearResult.
				if (StringUtil.isNullOrEmpty(mUserEvent.getUser().getStatusMessage()))
					eventType = "statusMsgClearResult";

				statusUpdate = new UserEvent(eventType, mUserEvent.getUser(), null);
			}
			else
			{
				// Without a UserEvent, the event carries a User built from the session's user with
				// the new message applied.
				User user = new User(mSession.getUser());
				user.setStatusMessage(mStatusString);
				if (StringUtil.isNullOrEmpty(user.getStatusMessage()))
					eventType = "statusMsgClearResult";

				statusUpdate = new UserEvent(eventType, user, mResultData);
			}

			mEventManager.dispatchEvent(statusUpdate);
		}
	}
}
