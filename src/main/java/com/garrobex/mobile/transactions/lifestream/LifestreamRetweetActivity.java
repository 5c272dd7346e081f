/*
 * Retweets one lifestream activity and then reports the success. run reads the activity id from
 * the event passed to the constructor and sends a GET request. processResponse does no more than
 * the base parsing and the throwOnError call. On success, onResponseComplete records a usage
 * action on the global session and dispatches a new retweetActivityResult event for the same
 * activity.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.aim.events.LifestreamActivityEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Retweet activity transaction
 * 
 */
public class LifestreamRetweetActivity extends AsyncTransaction {

	private static final String LIFESTREAM_RETWEET_ACTIVITY_METHOD = "retweetActivity";
	private static final String LIFESTREAM_RETWEET_ACTIVITY_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_RETWEET_ACTIVITY_METHOD;

	private LifestreamActivityEvent mLifestreamActivityEvent;

	/**
	 * Retweet activity transaction
	 * 
	 * @param source Current lifestream activity event
	 */
	public LifestreamRetweetActivity(LifestreamActivityEvent source) {
		mLifestreamActivityEvent = source;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		// Both run and onResponseComplete read the activity from the same source event, so the
		// event passed in must hold the activity.
		LifestreamActivity activity = mLifestreamActivityEvent.getActivity();

		String s = "aimsid=" + mSession.getSessionId();
		String s1 = "&activityId=" + activity.getId();

		String s2 = "&k=" + Session.getDevID();

		// The query has only the session id, the activity id (not encoded), the format and the dev
		// key. No request id is sent.
		String request = LIFESTREAM_RETWEET_ACTIVITY_URL + "?" + s + s1 + "&f=json" + s2;

		return executeGetRequest(request);
	}

	@Override
	public void processResponse(String responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);
		throwOnError();
	}

	private static final String LST_RETWEET_NOW = "LST:RetweetNow";

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		if (mError == null && !cancelled) {

			// The action is reported before the event goes out, and only on success.
			Globals.getSession().reportAction(LST_RETWEET_NOW);

			// A new event is dispatched here. The source event passed to the constructor is left
			// unchanged.
			LifestreamActivityEvent lsEvent = new LifestreamActivityEvent(
					"retweetActivityResult", mLifestreamActivityEvent.getActivity());

			mEventManager.dispatchEvent(lsEvent);
		}
	}
}
