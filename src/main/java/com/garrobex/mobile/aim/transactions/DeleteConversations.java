/*
 * Deletes the stored conversation log with one buddy through a GET request and, on success,
 * dispatches a DeleteConversationsEvent. onResponseComplete() first removes this task from the
 * SenderManager queue by task id and class name, whether or not the request was cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.DeleteConversationsEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class DeleteConversations extends AsyncTransaction {

	private static final String DELETE_CONVERSATIONS = "imlog/deleteConversations";
	private static final String DELETE_CONVERSATIONS_URL = Session.getBaseApiUrl() + DELETE_CONVERSATIONS;
	private String mTargetBuddy;
	private DeleteConversationsEvent mEvent;

	public DeleteConversations(String targetBuddy) {

		mTargetBuddy = targetBuddy;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {
		StringBuilder requestURLParams = new StringBuilder();

		// The target buddy is URL-encoded as UTF-8 because a buddy name can hold characters that
		// are not allowed in a query string.
		requestURLParams.append("aimsid=").append(mSession.getSessionId()) //Session
				.append("&f=json") //Response format
				.append("&t=").append(URLEncoder.encode(mTargetBuddy, "UTF-8")); //Target buddy

		String requestURL = DELETE_CONVERSATIONS_URL + "?" + requestURLParams.toString();

		return executeGetRequest(requestURL);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException,
			NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		// Removal from the queue comes before the cancel check, so a cancelled task still leaves
		// the queue.
		SenderManager.removeFromQueue(getSenderManagerTaskId(),
				this.getClass().getSimpleName());

		if (!cancelled) {
			mEvent = new DeleteConversationsEvent("deleteConversations", mTargetBuddy, true);
			// The event goes out only when no error was recorded, so a failed delete dispatches
			// nothing.
			if (mError == null && mEvent != null) {
				mEvent.setSucceeded(true);
				mEventManager.dispatchEvent(mEvent);
			}
		}
	}

}
