/*
 * Sets the user's status message through a GET request, optionally with media ids, a location id
 * and push services. The two constructors differ only in whether location and push services are
 * supplied. run() appends each optional parameter only when present, except the message, which is
 * always sent. On success without cancellation, the user from the original event is dispatched
 * again as the status update result; the reply body is not read.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;

public class SetStatus extends AsyncTransaction {
	private static final String SET_STATUS_METHOD = "presence/setStatus";
	private static final String SET_STATUS_URL = Session.getBaseApiUrl() + SET_STATUS_METHOD;

	private UserEvent mUserEvent;
	/**
	 * Null with the one-argument constructor, which leaves both locationId and pushServices out of
	 * the request.
	 */
	private String mLocationId;
	private String mPushServices;

	public SetStatus(UserEvent userEvent) {
		super();
		mUserEvent = userEvent;
	}

	public SetStatus(UserEvent userEvent, String locationId, String pushServices) {
		super();
		mUserEvent = userEvent;
		mLocationId = locationId;
		mPushServices = pushServices;
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		// Each media id becomes its own repeated mediaId parameter, appended as given. For
		// example, ids [m1, m2] add "&mediaId=m1&mediaId=m2".
		List<String> statusMediaIds = mUserEvent.getStatusMediaIds();
		if (statusMediaIds != null) {
			for (int ix = 0; ix < statusMediaIds.size(); ix++) {
				requestURLParams.append("&mediaId=" + statusMediaIds.get(ix));
			}
		}

		if (mLocationId != null)
			requestURLParams.append("&locationId=" + mLocationId);

		String statusMessage = mUserEvent.getUser().getStatusMessage();
		// A null message is sent as an empty value, so statusMsg is always present.
		requestURLParams.append("&statusMsg=" + URLEncoder.encode(statusMessage != null ? statusMessage : ""));

		if (mPushServices != null)
			requestURLParams.append("&pushServices=" + mPushServices);

		StringBuffer setStatusResult = HttpRequest.sendGetRequest(SET_STATUS_URL + "?" + requestURLParams.toString());

		return setStatusResult;
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);
		throwOnError();
	}

	@Override
	public void onResponseComplete(boolean wasCancelled) {
		super.onResponseComplete(wasCancelled);

		if (!wasCancelled && mError == null) {
			// Reports the user as it was sent, not a copy returned by the server.
			UserEvent event = new UserEvent("statusMsgUpdateResult", mUserEvent.getUser());
			mEventManager.dispatchEvent(event);
		}
	}
}
