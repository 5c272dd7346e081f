/*
 * Looks up one screen name in the member directory and dispatches the first profile found as a
 * "getMemberDir" event. processResponse builds the event from the first entry of "infoArray".
 * onResponseComplete marks the event succeeded only when no error was recorded, then dispatches
 * it.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.MemberDirEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetMemberDir extends AsyncTransaction {

    private static final String GET_MEMBER_DIR_METHOD = "memberDir/get";
    private static final String GET_MEMBER_DIR_URL = Session.getBaseApiUrl() + GET_MEMBER_DIR_METHOD;

    private MemberDirEvent mEvent;
    private String mScreenName;

    public GetMemberDir(String screenName) {
        mScreenName = screenName;
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        String params = "aimsid=" + mSession.getSessionId();
        params += "&f=json";
        // The locale is fixed to US for every lookup.
        params += "&locale=US";
        // The one-argument URLEncoder.encode uses the platform's default charset, not an
        // explicitly named one.
        params += "&t=" + URLEncoder.encode(mScreenName);
        String url = GET_MEMBER_DIR_URL + "?" + params;

        return executeGetRequest(url);
    }

    @Override
    public void processResponse(String resp) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {
        super.processResponse(resp);

        // mError is not checked here, so a reply that has an error and still carries data would
        // build an event. That event goes out with succeeded left unset.
        if (mResponseObject != null && mResponseObject.has("data")) {
            JSONObject data = mResponseObject.getJSONObject("data");
            if (data != null) {
                JSONArray infoArray = data.optJSONArray("infoArray");
                if (infoArray != null) {
                    // Only the first directory entry is used; any further matches are ignored.
                    JSONObject item = infoArray.optJSONObject(0);
                    if (item != null) {
                        // getJSONObject throws JSONException when the entry has no "profile"
                        // object, and that exception leaves processResponse.
                        JSONObject info = item.getJSONObject("profile");
                        mEvent = new MemberDirEvent("getMemberDir", mStatusCode, mStatusText,
                                                    mStatusDetailCode, info);
                    }
                }
            }
        }
    }

    public void onResponseComplete(boolean cancelled) {
        // Instead of calling the base completion, this removes the task from the SenderManager
        // queue directly, keyed by task id and class simple name.
        SenderManager.removeFromQueue(getSenderManagerTaskId(), this.getClass().getSimpleName());
        if (!cancelled) {
            if (mEvent != null) {
                // An event built while an error was recorded is still dispatched, with succeeded
                // left unset.
                if (mError == null) {
                    mEvent.setSucceeded(true);
                }

                mEventManager.dispatchEvent(mEvent);
            }
        }
    }
}
