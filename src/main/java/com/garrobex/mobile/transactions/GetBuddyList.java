/*
 * Requests the session's buddy list from the buddylist/get API, adding includeBuddies=1 when asked
 * to. processResponse turns the reply into a "buddyListReceived" event, and onResponseComplete
 * dispatches it unless the request was cancelled, creating a bare event with the request id if
 * none was built.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.BuddyList;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBuddyList extends AsyncTransaction {
	private static final String GET_BUDDYLIST_METHOD =	"buddylist/get";
	/**
	 * Static, so it is computed once when the class loads, and a later change to the base API URL
	 * does not reach it.
	 */
	private static final String GET_BUDDYLIST_URL    =	Session.getBaseApiUrl() + GET_BUDDYLIST_METHOD;
	
	private boolean mIncludeBuddies;
	private BuddyListEvent mEvent;
	
	public GetBuddyList(boolean includeBuddies) {
		super();
		mIncludeBuddies = includeBuddies;
	}

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException {
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		
		if(mIncludeBuddies)
			requestURLParams.append("&includeBuddies=1");
		
		return HttpRequest.sendGetRequest(GET_BUDDYLIST_URL + "?" + requestURLParams.toString());
		
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		
		BuddyList buddyList = null;
		// On error the buddy list stays null, but the event is still built with the status fields,
		// so listeners learn of the failure.
		if(mError == null) {
			JSONObject data = mResponseObject.optJSONObject("data");
			buddyList= new BuddyList(mSession.getMyInfo(), data);
		}
		
		mEvent = new BuddyListEvent("buddyListReceived", null, null, buddyList, mStatusCode, mStatusText, mStatusDetailCode);
		mEvent.setRequestId(mRequestId);
	}
	
	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);
		
		if(!cancelled) {
			// This makes every non-cancelled request dispatch exactly one "buddyListReceived"
			// event, whether or not a response was processed.
			if(mEvent == null) {
				// Fallback when no response was processed
				mEvent = new BuddyListEvent("buddyListReceived");
				mEvent.setRequestId(mRequestId);
			}
			mEventManager.dispatchEvent(mEvent);
		}
		
	}
}
