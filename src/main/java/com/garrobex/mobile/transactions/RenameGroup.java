/*
 * Renames a buddy list group via buddylist/renameGroup and dispatches a groupRenameResult
 * BuddyListEvent when the call succeeds. run() sends both the new and the old label.
 * processResponse() parses the reply and calls throwOnError(). onResponseComplete() runs the base
 * handling, then dispatches only with no error and no cancellation.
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
 * Handles the "buddylist/renameGroup" rtc command.
 */

public class RenameGroup extends AsyncTransaction {
    private static final String RENAME_GROUP_METHOD = "buddylist/renameGroup";
    /**
     * Computed once at class load from the base API URL in effect then.
     */
    private static final String RENAME_GROUP_URL = Session.getBaseApiUrl() + RENAME_GROUP_METHOD;

    private String mNewGroup;
    private String mOldGroup;

    public RenameGroup(String oldGroup, String newGroup) {
        this.mOldGroup = oldGroup;
        this.mNewGroup = newGroup;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        // Both labels are URL-encoded: renaming "Co Workers" to "Work" sends
        // newGroup=Work&oldGroup=Co+Workers.
        String newGroup = "&newGroup=" + URLEncoder.encode(mNewGroup);
        String oldGroup = "&oldGroup=" + URLEncoder.encode(mOldGroup);

        return HttpRequest.sendGetRequest(RENAME_GROUP_URL + "?" + aimSid
                + "&f=json" + newGroup + oldGroup);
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
        if (mError == null && !isCancelled) {
            Group group = new Group();
            // The event names the group by its old label; the new label is not carried.
            group.setLabel(mOldGroup);
            BuddyListEvent e = new BuddyListEvent("groupRenameResult", null, group, null);
            mEventManager.dispatchEvent(e);
        }
    }
}
