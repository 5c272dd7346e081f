/*
 * Opens a session with the auth token from sign-on and turns the reply into a session-starting
 * event. run() marks the session as starting, builds and signs the parameters, and sends a GET.
 * processResponse first checks that the session is still starting, then maps some status codes
 * straight to session states. Otherwise it extracts the fetch URL, session id, user and well-known
 * URLs. onError moves the session to offline, and onResponseComplete dispatches the event only if
 * the state still reads starting, so the shared session state acts as both input and output.
 */
package com.garrobex.mobile.transactions;

import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.SessionEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.StringUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartSession extends AsyncTransaction {
	private static final String START_SESSION_METHOD = "aim/startSession";
	private static final String START_SESSION_URL = Session.getBaseApiUrl() + START_SESSION_METHOD;

	private static final String AIMSID = "aimsid";
	private static final String FETCH_BASE_URL = "fetchBaseURL";
	private static final String TIME_TO_NEXT_FETCH = "timeToNextFetch";
	private static final String WELL_KNOWN_URLS = "wellKnownUrls";

	private SessionEvent mEvent;
	/**
	 * Sent as one URL-encoded value; a null value makes run() throw NullPointerException.
	 */
	private String mEventsToFetch;

	public StartSession(String events) {
		super();
		mEventsToFetch = events;
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {
        
		// Set before the request so processResponse can tell whether something changed the state
		// while the request was running.
		mSession.setSessionState("starting");

		StringBuilder requestURLParams = new StringBuilder();

        // The debug line appears only when the 4 bit of the trace mask is set, and it does not
        // include the token itself.
        if ((Globals.sTrace & 4) != 0) {
            Log.d("libLifestream", "StartSession:run:  auth token: [hidden]");
        }
        // Parameters are appended in alphabetical order of name, and this exact string is what
        // signRequest receives.
        requestURLParams.append("a=");
        requestURLParams.append(mSession.getAuthToken().geta());

		List<String> assertCapabilities = mSession.getAssertCapabilities();
		if (assertCapabilities != null) {
			requestURLParams.append("&assertCaps=");

			// Every capability is followed by a comma, so [x, y] gives "assertCaps=x,y,", and an
			// empty list sends an empty assertCaps.
			for (String cap : assertCapabilities) {
				requestURLParams.append(URLEncoder.encode(cap, "UTF-8"));
				requestURLParams.append(",");
			}
		}
		requestURLParams.append("&clientName=");
		requestURLParams.append(URLEncoder.encode(Globals.sContext.getClientName(), "UTF-8"));
		requestURLParams.append("&clientVersion=");
		requestURLParams.append(URLEncoder.encode(mSession.getClientVersion(), "UTF-8"));

		requestURLParams.append("&events=");
		requestURLParams.append(URLEncoder.encode(mEventsToFetch, "UTF-8"));

		requestURLParams.append("&f=json");

		List<String> interestCapabilities = mSession.getInterestedCapabilities();
		if (interestCapabilities != null) {
			requestURLParams.append("&interestCaps=");

			for (String cap : interestCapabilities) {
				requestURLParams.append(URLEncoder.encode(cap, "UTF-8"));
				requestURLParams.append(",");
			}
		}
		
		if ("invisible".equals(mSession.getInitialUserState())) {
			requestURLParams.append("&invisible=true");
		}
		
		requestURLParams.append("&k=");
		requestURLParams.append(Session.getDevID());
		
		// language is always present and is empty when the session has none.
		requestURLParams.append("&language=");
		if (!StringUtils.isNullOrEmpty(mSession.getLanguage())) {
			requestURLParams.append(mSession.getLanguage());
		}

		requestURLParams.append("&rawMsg=1");
		
		// serviceName is repeated, once for each service.
		requestURLParams.append("&serviceName=facebook");
		requestURLParams.append("&serviceName=google");
		
		requestURLParams.append("&ts=");
		requestURLParams.append(mSession.getAuthToken().getAdjustedTimeStamp());

		String theMethod = "GET";
		// The two-argument signRequest overload is used, with no session key passed.
		String signedParams = signRequest(theMethod, START_SESSION_URL, requestURLParams.toString());
		StringBuffer startSessionResult = HttpRequest.sendGetRequest(START_SESSION_URL + "?" + signedParams);
		return startSessionResult;
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, NoSuchAlgorithmException, IOException, JSONException {
		super.processResponse(responseBuffer);

		// If the state changed while the request was running, the reply is not acted on. A
		// sessionEnding event is kept, but onResponseComplete sends it only if the state reads
		// starting again by then.
		if (!mSession.getSessionState().equals("starting")) {
			mEvent = new SessionEvent("sessionEnding", mStatusCode, mStatusText, mStatusDetailCode);
			return;
		}

		// Leaves mEvent null, so the new session state is the only result of this reply.
		if (mStatusCode == 607) {
			mSession.setSessionState("rateLimited");
			return;
		}

		// Also leaves mEvent null; the failed state is the only result.
		if (mStatusCode == 401 || mStatusCode == 440) {
			mSession.setSessionState("authenticationFailed");
			return;
		}

		// Any other error status is raised here, before an event is created.
		throwOnError();
		mEvent = new SessionEvent("sessionStarting", mStatusCode, mStatusText, mStatusDetailCode);
        // Data fields are read only for a 200 reply. Without fetchBaseURL, none of them are set
        // and the event goes out bare. When fetchBaseURL is present, getString requires aimsid as
        // well.
        if (mResponseObject != null && mStatusCode == 200 && mResponseObject.has("data")){
			JSONObject jsonData = mResponseObject.getJSONObject("data");
			if (jsonData.has(FETCH_BASE_URL)) {
				mEvent.setFetchBaseUrl(jsonData.getString(FETCH_BASE_URL));
				mEvent.setTimeToNextFetch(jsonData.optString(TIME_TO_NEXT_FETCH));
				mEvent.setAimSid(jsonData.getString(AIMSID));
				mEvent.setUser(new User(jsonData));

				if (jsonData.has(WELL_KNOWN_URLS)) {
					JSONObject wellKnownUrls = jsonData.getJSONObject(WELL_KNOWN_URLS);
					mEvent.setWellKnownUrls(wellKnownUrls);
				}
			}
		}
	}

	@Override
	public void onError(Error cause) {
		super.onError(cause);
		// The offline state also prevents dispatch in onResponseComplete, which requires starting.
		mSession.setSessionState("offline");
	}

	@Override
	public void onResponseComplete(boolean wasCancelled) {
		super.onResponseComplete(wasCancelled);

		if (mError == null && mEvent != null) {
			if (!wasCancelled && mSession.getSessionState().equals("starting")) {
				mEventManager.dispatchEvent(mEvent);
			}
		}
	}
}
