/*
 * Sets a buddy's friendly name through buddylist/setBuddyAttribute. processResponse checks for an
 * error after the base parse. On completion it leaves the SenderManager queue and, unless
 * cancelled, dispatches a buddyEditResult event. The event is tagged with the request id and
 * marked succeeded only when mError is null.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class RenameBuddy extends AsyncTransaction {

	/**
	 * Static, so the base URL is read once when the class is initialized.
	 */
	private static final String	RENAME_BUDDY_URL = Session.getBaseApiUrl() + "buddylist/setBuddyAttribute";
	private String	mScreenName;
	private String	mNickName;
	
	private static final String	RENAME_BUDDY_METHOD	= "buddylist/setBuddyAttribute";
	
	public RenameBuddy(String screenName, String nick) {
		mScreenName = screenName;
		mNickName = nick;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String aimSIdParam = "aimsid=" + mSession.getSessionId();
		String fJSONParam = "&f=json";
		String buddyscreenNameQueryParam = "&buddy=" + URLEncoder.encode(mScreenName);
		String friendlyNameQueryParam = "&friendly=" + URLEncoder.encode(mNickName);
		return executeGetRequest(RENAME_BUDDY_URL + "?" + aimSIdParam + fJSONParam + buddyscreenNameQueryParam + friendlyNameQueryParam);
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
		// Leaves the sender queue directly instead of calling the base onResponseComplete.
		SenderManager.removeFromQueue(getSenderManagerTaskId(), this.getClass().getSimpleName());
		
		if (!cancelled)
		{
			User u = new User();
			u.setAimId(mScreenName);
			// Only the screen name is set on the event's User, so the new nickname is not carried
			// in the event.
			BuddyListEvent buddyListEvent = new BuddyListEvent("buddyEditResult", u, null, null);
			if(null == mError) {
				buddyListEvent.setSucceeded(true);
			}
			buddyListEvent.setRequestId(mRequestId);
			mEventManager.dispatchEvent(buddyListEvent);	
		}	
	}
}
