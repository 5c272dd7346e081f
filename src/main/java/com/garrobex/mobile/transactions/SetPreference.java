/*
 * Sends a set of integer preference values to the server as query parameters on one GET request.
 * Each map entry becomes one name=value pair after the session id and format flag. The pairs come
 * in HashMap iteration order, which is not fixed, and keys are appended as given. Response
 * handling and completion defer entirely to the base class, so no result event of its own is
 * dispatched.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class SetPreference extends AsyncTransaction {

    private HashMap<String, Integer> mPrefsToReturn = null;
    /**
     * Hides the inherited mSession and is read from Globals when the object is created; run() uses
     * this copy.
     */
    private Session mSession = Globals.getSession();

    private static final String SET_PREFERENCE_METHOD = "preference/set";
   
    public SetPreference(HashMap<String, Integer> prefs) {
        super();
        mPrefsToReturn = prefs;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException,
            ParserConfigurationException {
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");
        // A null map sends only the session id and format flag. A null value under any key throws
        // NullPointerException on toString().
        if (mPrefsToReturn != null) {
                Set<String> keys = mPrefsToReturn.keySet();
                for (String attr : keys)
                requestURLParams.append("&" + attr + "=" + mPrefsToReturn.get(attr).toString());
        }
        
        // The URL is built on each call from Session.getBaseApiUrl() rather than held in a static
        // constant.
        StringBuffer setPreferenceResult = HttpRequest
               .sendGetRequest(Session.getBaseApiUrl() + SET_PREFERENCE_METHOD + "?"
                       + requestURLParams.toString());
        
        return setPreferenceResult;
    }

    @Override
    public void processResponse(StringBuffer responseBuffer)
            throws IllegalStateException, IOException, JSONException,
            NoSuchAlgorithmException {
        // Unlike the other setters, no throwOnError call follows, so an error status is left to
        // the base class.
        super.processResponse(responseBuffer);
    }
   
    @Override
    public void onResponseComplete(boolean wasCancelled) {
        super.onResponseComplete(wasCancelled);
    }
}
