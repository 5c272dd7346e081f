/*
 * Asks the server to remove one buddy from a named group and reports the outcome as a buddyRemoved
 * BuddyListEvent. run() sends the GET request. onResponseComplete() builds the event from the
 * constructor arguments rather than from the reply, and dispatches it unless cancelled.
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
 * Handles the "buddylist/removeBuddy" rtc command.
 */

public class RemoveBuddy extends AsyncTransaction {
    private static final String REMOVE_BUDDY_METHOD = "buddylist/removeBuddy";
    /**
     * Computed once when the class is loaded, so it uses the base API URL in effect at that
     * moment.
     */
    private static final String REMOVE_BUDDY_URL = Session.getBaseApiUrl()
            + REMOVE_BUDDY_METHOD;

    private String mUser;
    private String mGroup;

    public RemoveBuddy(String user, String group) {
        this.mUser = user;
        this.mGroup = group;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        String buddy = "&buddy=" + URLEncoder.encode(mUser);
        String group = "&group=" + URLEncoder.encode(mGroup);

        return HttpRequest.sendGetRequest(REMOVE_BUDDY_URL + "?" + aimSid
                + "&f=json" + buddy + group);
    }

    @Override
    public void processResponse(StringBuffer response)
            throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException {
        super.processResponse(response);
    }

    @Override
    public void onResponseComplete(boolean isCancelled) {
        // The event is dispatched whether or not the request failed; listeners tell the cases
        // apart by the succeeded flag, which is set only when mError is null.
        if (!isCancelled) {
            User removedUser = new User();
            removedUser.setAimId(mUser);
            Group group = new Group();
            group.setLabel(mGroup);
            BuddyListEvent e = new BuddyListEvent(
                    "buddyRemoved", removedUser, group, null);
            if (mError == null) {
                e.setSucceeded(true);
            }
            // Copies mRequestId onto the event so it can be tied back to this transaction.
            e.setRequestId(mRequestId);
            mEventManager.dispatchEvent(e);
        }
    }
}
