/*
 * Sets a buddy's friendly name by sending buddy and friendly parameters to
 * buddylist/setBuddyAttribute, then reports a buddyEditResult BuddyListEvent. The event is built
 * from the constructor's screen name and sent on every non-cancelled completion. Its succeeded
 * flag marks whether mError was null.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

/**
 * Renames a buddy via the "buddylist/setBuddyAttribute" rtc command.
 */
public class RenameBuddy extends AsyncTransaction {
    private static final String RENAME_BUDDY_METHOD = "buddylist/setBuddyAttribute";
    /**
     * Computed once at class load from the base API URL in effect then.
     */
    private static final String RENAME_BUDDY_URL = Session.getBaseApiUrl() + RENAME_BUDDY_METHOD;

    private String mScreenName;
    private String mNickName;

    public RenameBuddy(String screenName, String nick) {
        this.mScreenName = screenName;
        this.mNickName = nick;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        String screenName = "&buddy=" + URLEncoder.encode(mScreenName);
        // The nickname is URL-encoded, so "Ann B" is sent as friendly=Ann+B.
        String nickName = "&friendly=" + URLEncoder.encode(mNickName);

        return HttpRequest.sendGetRequest(RENAME_BUDDY_URL + "?" + aimSid
                + "&f=json" + screenName + nickName);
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
        if (!isCancelled) {
            User user = new User();
            user.setAimId(mScreenName);
            // Only the screen name identifies the buddy in the event; the new nickname is not
            // included.
            BuddyListEvent e = new BuddyListEvent(
                    "buddyEditResult", user, null, null);
            if (mError == null) {
                e.setSucceeded(true);
            }
            // Copies mRequestId onto the event so it can be tied back to this transaction.
            e.setRequestId(mRequestId);
            mEventManager.dispatchEvent(e);
        }
    }
}
