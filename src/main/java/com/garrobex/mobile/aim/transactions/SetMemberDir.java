/*
 * Updates the user's first and last name in a member directory and sets hideLevel to none. Once a
 * response is parsed, it builds a MemberDirEvent. onResponseComplete removes the task from the
 * sender queue, then dispatches that event marked as succeeded unless the call was cancelled or
 * failed.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.MemberDirEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetMemberDir extends AsyncTransaction {

	private final static String SET_MEMBER_DIR_METHOD = "memberDir/update";
	private static final String SET_MEMBER_DIR_URL = Session.getBaseApiUrl() + SET_MEMBER_DIR_METHOD;

	private String mFirstName;
	private String mLastName;
	private MemberDirEvent mEvent;

	public SetMemberDir(String firstName, String lastName) {
		mFirstName = firstName;
		mLastName = lastName;

	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {

		String url = SET_MEMBER_DIR_URL;
		String params = "aimsid=" + mSession.getSessionId();
		params += "&f=json";
		// The repeated "set" parameters each carry "field=value".
		params += "&set=lastName=" + URLEncoder.encode(mLastName);
		params += "&set=firstName=" + URLEncoder.encode(mFirstName);

		// hideLevel=none is added to every request, after the two name parameters.
		url = url + "?" + params + "&set=hideLevel=none";
		return executeGetRequest(url);

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

		super.processResponse(response);

		// The event is only created if base parsing returns normally. If parsing throws, mEvent
		// stays null and no event is dispatched.
		mEvent = new MemberDirEvent("setMemberDir", mFirstName, mLastName);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {

		// The task is removed before the cancellation and error checks, so it leaves the queue in
		// every outcome.
		SenderManager.removeFromQueue(getSenderManagerTaskId(), this.getClass().getSimpleName());

		if (isCancelled || mError != null) {
			return;
		}

		// A null event here means processResponse never got past the base parsing.
		if (mEvent == null) {
			return;
		}

		mEvent.setSucceeded(true);
		mEventManager.dispatchEvent(mEvent);

	}

}
