/*
 * Removes a buddy list group by label and, on success, dispatches a groupRemoveResult
 * BuddyListEvent naming the group. processResponse() parses the reply and calls throwOnError().
 * onResponseComplete() runs the base handling first, then checks mError and cancellation.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.Group;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Handles the "buddylist/removeGroup" rtc command.
 */

public class RemoveGroup extends AsyncTransaction {
    private static final String REMOVE_GROUP_METHOD = "buddylist/removeGroup";
    /**
     * Built once at class load from the base API URL in effect then.
     */
    private static final String REMOVE_GROUP_URL = Session.getBaseApiUrl() + REMOVE_GROUP_METHOD;

    private String mGroup;

    public RemoveGroup(String group) {
        this.mGroup = group;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        String group = "&group=" + URLEncoder.encode(mGroup);

        return HttpRequest.sendGetRequest(REMOVE_GROUP_URL + "?" + aimSid + "&f=json" + group);
    }

    @Override
    public void processResponse(StringBuffer response)
            throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException {
        super.processResponse(response);
        throwOnError();
    }

   @Override
    public void onResponseComplete(boolean isCancelled) {
        super.onResponseComplete(isCancelled);
        // A failed or cancelled removal dispatches no event from this class.
        if (mError == null && !isCancelled) {
            Group group = new Group();
            group.setLabel(mGroup);
            // The group object carries only the label passed to the constructor.
            BuddyListEvent e = new BuddyListEvent("groupRemoveResult", null, group, null);
            mEventManager.dispatchEvent(e);
        }
    } 
}
