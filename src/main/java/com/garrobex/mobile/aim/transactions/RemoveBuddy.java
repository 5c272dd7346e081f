/*
 * Removes a buddy from a named group through buddylist/removeBuddy and reports the result as a
 * buddyRemoved BuddyListEvent. The event is dispatched unless the request was cancelled, and it is
 * marked succeeded only when mError is null. Completion leaves the SenderManager queue directly
 * instead of going through the base handler.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class RemoveBuddy extends AsyncTransaction {

	/**
	 * Static, so the base URL is read once when the class is initialized.
	 */
	private static final String	REMOVE_BUDDY_URL = Session.getBaseApiUrl() + "buddylist/removeBuddy";
	private String	mUser;
	private String	mGroup;
	
	private static final String	REMOVE_BUDDY_METHOD	= "buddylist/removeBuddy";
	
	public RemoveBuddy(String user, String group) {
		mUser = user;
		mGroup = group;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String aimSIdParam = "aimsid=" + mSession.getSessionId();
		String fJSONParam = "&f=json";
		String buddyQueryParam = "&buddy=" + URLEncoder.encode(mUser);
		String groupQueryParam = "&group=" + URLEncoder.encode(mGroup);
		return executeGetRequest(REMOVE_BUDDY_URL + "?" + aimSIdParam + fJSONParam + buddyQueryParam + groupQueryParam);
	}	
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		// Unlike RemoveGroup, no throwOnError call follows here. Success is judged in
		// onResponseComplete from mError alone.
		super.processResponse(response);
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		SenderManager.removeFromQueue(getSenderManagerTaskId(), this.getClass().getSimpleName());
		if (!cancelled)
		{
			// The event's User and Group carry only the screen name and label that were sent in
			// the request, not data from the server.
			User u = new User();
			u.setAimId(mUser);
			Group g = new Group();
			g.setLabel(mGroup);
			BuddyListEvent buddyListEvent = new BuddyListEvent("buddyRemoved", u, g, null);
			if(null == mError) {
				buddyListEvent.setSucceeded(true);
			}
			// Ties the dispatched event to this transaction's mRequestId.
			buddyListEvent.setRequestId(mRequestId);
			mEventManager.dispatchEvent(buddyListEvent);

		}		
	}
}
