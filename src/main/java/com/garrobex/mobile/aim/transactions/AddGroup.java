/*
 * Creates a buddy-list group by name. run sends a GET with the session id, JSON format and
 * URL-encoded group name. processResponse calls throwOnError after the base parsing.
 * onResponseComplete dispatches a groupAddResult BuddyListEvent only when no error was recorded
 * and the request was not cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class AddGroup extends AsyncTransaction {

    private static final String ADD_GROUP_METHOD = "buddylist/addGroup";
    private static final String ADD_GROUP_URL = Session.getBaseApiUrl() + ADD_GROUP_METHOD;

    private String mGroup;

    public AddGroup(String group) {
        mGroup = group;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException {
        String requestURLParams = "aimsid=" + mSession.getSessionId();
        String f = "&f=json";
        String group = "&group=" + URLEncoder.encode(mGroup);

        // For a group named My Friends the query ends in &f=json&group=My+Friends.
        return executeGetRequest(ADD_GROUP_URL + "?" + requestURLParams + f + group);
    }

    @Override
    public void processResponse(String jsonResponse) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
        super.processResponse(jsonResponse);
        throwOnError();
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);

        // A failed or cancelled request sends no event at all, so event listeners hear only about
        // successful adds.
        if (mError == null && !cancelled) {
            Group group = new Group();
            group.setLabel(mGroup);

            BuddyListEvent event = new BuddyListEvent("groupAddResult", null, group, null, mStatusCode, mStatusText, mStatusDetailCode, null);
            mEventManager.dispatchEvent(event);
        }
    }
}
