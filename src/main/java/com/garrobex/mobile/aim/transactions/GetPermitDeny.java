/*
 * Requests the user's permit and deny lists and dispatches the reply's data object as a
 * "getPermitDenyResult" event. The event is built whenever "data" is present, and is dispatched
 * only when no error was recorded and the request was not cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.PermitDenyEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPermitDeny extends AsyncTransaction {

    private static final String GET_PERMIT_DENY_METHOD = "preference/getPermitDeny";
    private PermitDenyEvent mEvent;
    /**
     * This field hides the session field the other transactions use from the base class, so this
     * class reads whatever Globals.getSession() returned at construction.
     */
    private Session mSession = Globals.getSession();

    public GetPermitDeny() {
    }

    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
        return getPermitDeny();
    }

    /***************************************************/
    /* Permit/Deny Lists */
    /***************************************************/

    /** Requests the user's permit/deny lists from the host. */
    private String getPermitDeny() throws MalformedURLException, IOException {
        String params = "aimsid=" + mSession.getSessionId();
        params += "&f=json";

        // The URL is built on each call rather than stored in a constant.
        String url = Session.getBaseApiUrl() + GET_PERMIT_DENY_METHOD + "?";
        url += params;

        return executeGetRequest(url);
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, JSONException,
            NoSuchAlgorithmException {
        super.processResponse(response);

        // No error check here; the error is checked only at dispatch time.
        if (mResponseObject != null && mResponseObject.has("data")) {
            // getJSONObject throws JSONException if "data" exists but is not an object.
            JSONObject dataObject = mResponseObject.getJSONObject("data");
            if (dataObject != null) {
                mEvent = new PermitDenyEvent("getPermitDenyResult", dataObject);
            }
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);

        // All three conditions must hold; if any fails, no event is sent and subscribers hear
        // nothing.
        if (mError == null && !cancelled && mEvent != null) {
            mEventManager.dispatchEvent(mEvent);
        }
    }
}
