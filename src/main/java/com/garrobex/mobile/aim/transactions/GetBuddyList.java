/*
 * Requests the signed-in user's buddy list and broadcasts it as a "buddyListReceived" event.
 * processResponse builds a BuddyList from the reply's data together with the session's own user
 * info. onResponseComplete dispatches that event, or an empty one when no list was built, unless
 * the request was cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetBuddyList extends AsyncTransaction {

    private static final String GET_BUDDYLIST_METHOD = "buddylist/get";
    private static final String GET_BUDDYLIST_URL = Session.getBaseApiUrl() + GET_BUDDYLIST_METHOD;
    private BuddyListEvent mEvent;
    private boolean mIncludeBuddies;

    public GetBuddyList(boolean includeBuddies) {
        mIncludeBuddies = includeBuddies;
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");
        // The includeBuddies parameter is present only when requested; false sends nothing rather
        // than 0.
        if (mIncludeBuddies) {
            requestURLParams.append("&includeBuddies=1");
        }

        return executeGetRequest(GET_BUDDYLIST_URL + "?" + requestURLParams.toString());
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {
        super.processResponse(response);
        // The event is built only on success; data may still be null if the reply has no "data"
        // object, and it is passed to BuddyList as is.
        if (mResponseObject != null && mError == null) {
            JSONObject data = mResponseObject.optJSONObject("data");
            BuddyList buddyList = new BuddyList(mSession.getMyInfo(), data);
            mEvent = new BuddyListEvent("buddyListReceived", null, null, buddyList, mStatusCode,
                                        mStatusText, mStatusDetailCode, data);
            mEvent.setRequestId(mRequestId);
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);
        if (!cancelled) {
            // On error, a bare event with only its name and request id is sent, so listeners get a
            // "buddyListReceived" event for every completed, uncancelled request.
            if (mEvent == null) {
                mEvent = new BuddyListEvent("buddyListReceived");
                mEvent.setRequestId(mRequestId);
            }

            mEventManager.dispatchEvent(mEvent);
        }
    }
}
