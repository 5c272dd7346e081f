/*
 * Renames a buddy-list group by sending the session id and both group names as an encoded GET
 * query, then turns any error found in the parsed response into a failure. When the response
 * completes with no error and no cancellation, it dispatches a "groupRenameResult" event that
 * carries a group labelled with the old name.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class RenameGroup extends AsyncTransaction {

	private final static String RENAME_GROUP_METHOD = "buddylist/renameGroup";
	private static final String RENAME_GROUP_URL = Session.getBaseApiUrl() + RENAME_GROUP_METHOD;

	private String mOldGroup;
	private String mNewGroup;

	public RenameGroup(String oldGroup, String newGroup) {

		mOldGroup = oldGroup;
		mNewGroup = newGroup;

	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException {

		String url = RENAME_GROUP_URL;

		String params = "aimsid=" + mSession.getSessionId();
		params += "&f=json";
		// Both names are URL-encoded, so a name such as "My Friends" is sent as "My+Friends".
		params += "&newGroup=" + URLEncoder.encode(mNewGroup);
		params += "&oldGroup=" + URLEncoder.encode(mOldGroup);

		url = url + "?" + params;

		return executeGetRequest(url);

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

		super.processResponse(response);
		throwOnError();

	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);

		// If processing recorded an error or the call was cancelled, no event is sent.
		if (mError != null || isCancelled) {
			return;
		}

		Group group = new Group();
		// The group in the event carries the old name, not the new one.
		group.setLabel(mOldGroup);

		BuddyListEvent e = new BuddyListEvent("groupRenameResult", null, group, null);
		mEventManager.dispatchEvent(e);

	}

}
