/*
 * Deletes a buddy list group through buddylist/removeGroup. processResponse checks for an error
 * right after the base parse. A groupRemoveResult event carrying a Group with only its label set
 * is dispatched only when there is no error and the request was not cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class RemoveGroup extends AsyncTransaction {
	
	private static final String	REMOVE_GROUP_METHOD	= "buddylist/removeGroup";
	/**
	 * Static, so the base URL is captured once when the class is initialized.
	 */
	private static final String	REMOVE_GROUP_URL	= Session.getBaseApiUrl() + REMOVE_GROUP_METHOD;
	private String	mGroup;
	
	public RemoveGroup(String group) {
		mGroup = group;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String aimSIdParam = "aimsid=" + mSession.getSessionId();
		String fJSONParam = "&f=json";

		String groupQueryParam = "&group=" + URLEncoder.encode(mGroup);
		return executeGetRequest(REMOVE_GROUP_URL + "?" + aimSIdParam + fJSONParam + groupQueryParam);
	}	
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		super.processResponse(response);
		throwOnError();
	}
	
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);
		// A failed or cancelled removal dispatches no event at all. RemoveBuddy, by contrast,
		// sends an unsucceeded event.
		if (mError == null && !cancelled)
		{
			Group g = new Group();
			g.setLabel(mGroup);
			BuddyListEvent buddyListEvent = new BuddyListEvent("groupRemoveResult", null, g, null);
			mEventManager.dispatchEvent(buddyListEvent);
		}
	}
}
