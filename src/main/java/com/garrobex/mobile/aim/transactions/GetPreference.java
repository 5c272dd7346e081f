/*
 * Requests selected preferences from the host and dispatches the reply's data object as a
 * "preferencesReceivedFromHost" event. The caller chooses which preferences to request through the
 * keys of a map. Dispatch happens only when no error was recorded, the request was not cancelled
 * and a data object was found.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.PreferenceEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPreference extends AsyncTransaction {

    private static final String GET_PREFERENCE_METHOD = "preference/get";
    private PreferenceEvent mEvent;
    /**
     * Hides the base class's session field with the session that Globals returns at construction
     * time.
     */
    private Session mSession = Globals.getSession();
    // null sends no preference names in the request
    private HashMap<String, Integer> mPrefsToReturn = null;

    /**
     * Only the keys of this map are used; their integer values are ignored.
     */
    public GetPreference(HashMap<String, Integer> preferencesToReturn) {
        mPrefsToReturn = preferencesToReturn;
    }

    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");

        if (mPrefsToReturn != null) {
            // Each key becomes name=1, for example a key "x" adds "&x=1". HashMap iteration order
            // is unspecified, so parameter order may vary, and keys are appended without URL
            // encoding.
            for (String pref : mPrefsToReturn.keySet()) {
                requestURLParams.append("&" + pref + "=1");
            }
        }

        String url = Session.getBaseApiUrl() + GET_PREFERENCE_METHOD + "?" + requestURLParams.toString();
        return executeGetRequest(url);
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, JSONException,
            NoSuchAlgorithmException {
        super.processResponse(response);

        // Like the permit/deny request, this builds the event without checking mError; the error
        // check happens only at dispatch.
        if (mResponseObject != null && mResponseObject.has("data")) {
            JSONObject dataObject = mResponseObject.getJSONObject("data");
            if (dataObject != null) {
                mEvent = new PreferenceEvent("preferencesReceivedFromHost", dataObject);
            }
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);

        // The event is dropped when an error was recorded, even though it was already built.
        if (mError == null && !cancelled && mEvent != null) {
            mEventManager.dispatchEvent(mEvent);
        }
    }
}
