/*
 * Sends a buddylist addBuddy GET request that puts a user into a named group, optionally marked as
 * a location group. When the response arrives and was not cancelled, it always dispatches a
 * "buddyAddResult" BuddyListEvent built from the user and group names. The event is marked
 * succeeded only when no error was recorded, and after that an optional Listener is called either
 * way.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.Group;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Add buddy transaction
 */
public class AddBuddy extends AsyncTransaction {

	private static final String ADD_BUDDY_METHOD = "buddylist/addBuddy";

	private static final String ADD_BUDDY_URL = Session.getBaseApiUrl() + ADD_BUDDY_METHOD;

	private String mUser;

	private String mGroup;
	
	private AddBuddy.Listener mListener;
	
	private boolean mLocationGroup;

	public AddBuddy(String user, String group) {
		// The two-argument form leaves the location-group flag off.
		this(user, group, false);
	}
	
	public AddBuddy(String user, String group, boolean locationGroup) {
		this.mUser = user;
		this.mGroup = group;
		this.mLocationGroup = locationGroup;
	}
	
	/**
	 * Add buddy transaction
	 */
	public AddBuddy(String user, String group, AddBuddy.Listener listener) {
		// The listener constructor always turns the location-group flag off.
		this(user, group, false); 
		
		mListener = listener;
	}


	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException {

		// Build request URL
		StringBuilder requestURLParams = new StringBuilder();

		// For user "a b" and group "Friends" the query becomes
		// aimsid=<id>&f=json&buddy=a+b&group=Friends, because URLEncoder turns a space into a plus
		// sign.
		requestURLParams.append("aimsid=" + mSession.getSessionId());

		// Add request type
		requestURLParams.append("&f=json");

		// Add user param
		requestURLParams.append("&buddy=" + URLEncoder.encode(mUser));

		// Add group param
		requestURLParams.append("&group=" + URLEncoder.encode(mGroup));

		// Add location group param
		if (mLocationGroup) {
			// The parameter is left out entirely when the flag is off.
			requestURLParams.append("&locationGroup=1");
		}
		
		// Combine request url with parameters
		StringBuffer response = null;
			response = HttpRequest.sendGetRequest(ADD_BUDDY_URL + "?" + requestURLParams.toString());
		
		return response;
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException,
			NoSuchAlgorithmException, JSONException {
		// Check status code and text / extract status detail code
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		// A cancelled request dispatches no event and does not call the listener.
		if (!cancelled) {
			User user = new User();
			user.setAimId(mUser);

			Group group = new Group();
			group.setLabel(mGroup);

			BuddyListEvent event = new BuddyListEvent("buddyAddResult", user, group, null, mStatusCode,
					mStatusText, mStatusDetailCode);

			// The event is dispatched even on error, with the status code and text copied in, so
			// receivers must check whether it succeeded.
			if (mError == null) {
				event.setSucceeded(true);
			}
			
			event.setRequestId(mRequestId);

			mEventManager.dispatchEvent(event);
			
			// The listener is called after the event is dispatched and whether or not the request
			// failed.
			if (mListener != null) {
				mListener.onCompleted();
			}
		}
	}
	
	public static interface Listener {
		public void onCompleted();
	}
}
