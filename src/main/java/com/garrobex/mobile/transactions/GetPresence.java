/*
 * Sends a presence/get request for one or more screen names and turns the JSON reply into events.
 * run() builds the query from the session id, one t parameter per buddy and the flags in mOptions.
 * processResponse() turns the parsed reply into UserEvents and, when groups are present, a
 * BuddyListEvent. onResponseComplete() then dispatches them, so processResponse must have filled
 * the event fields first or nothing is sent.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.BuddyList;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.BuddyListEvent;
import com.garrobex.mobile.events.UserEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the "presence/get" JSON rtc command: Used for requesting data about
 * specific screen names.
 */
public class GetPresence extends AsyncTransaction {
    private static final String GET_PRESENCE_METHOD = "presence/get";
    /**
     * Screen names sent as repeated t parameters; a null or empty list adds no t parameter.
     */
    private List<String> mBuddies;
    /**
     * Maps option name to flag; only the names checked in run() have any effect, and a null map
     * sends no options.
     */
    private HashMap<String, Boolean> mOptions;

    private Session mSession = Globals.getSession();
    
    private BuddyListEvent mEvent;    
    /**
     * Holds one event per entry of data.users, in array order; it stays null when the reply has no
     * users array, and that also stops mEvent from being dispatched.
     */
    private List<UserEvent> mBuddyEvents;
    
    //json response data keys 
    private static final String GROUPS = "groups";
    private static final String USERS = "users";

    public GetPresence(List<String> buddies, HashMap<String, Boolean> options) {
        this.mBuddies = buddies;
        this.mOptions = options;
    }
    
    /**
     * Single-buddy form: a non-null option is mapped to true, so GetPresence("bob", "awayMsg")
     * sends &t=bob&awayMsg=1, while a null option leaves mOptions null.
     */
    public GetPresence(String buddy, String option) {
        this.mBuddies = new ArrayList<String>();
        this.mBuddies.add(buddy);

        if (option != null) {
            this.mOptions = new HashMap<String, Boolean>();
            this.mOptions.put(option, true);
        }
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException,
            ParserConfigurationException {
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");

        // Append each buddy as a target parameter
        if (mBuddies != null && mBuddies.size() > 0) {
            for(String buddy : mBuddies) {
                requestURLParams.append("&t=" + URLEncoder.encode(buddy));
            }
        }
        

        // Options are appended in this fixed order whatever the map's order. Most are sent as =1
        // when mapped to true. presenceIcon and location are sent as =0 only when mapped to false,
        // so mapping them to true adds nothing.
        if (mOptions != null) {
            appendYesOption(requestURLParams, "emailLookup");
            appendYesOption(requestURLParams, "awayMsg");
            appendYesOption(requestURLParams, "profileMsg");
            appendNoOption(requestURLParams, "presenceIcon");
            appendNoOption(requestURLParams, "location");
            appendYesOption(requestURLParams, "capabilities");
            appendYesOption(requestURLParams, "memberSince");
            appendYesOption(requestURLParams, "statusMsg");
            appendYesOption(requestURLParams, "friendly");
            appendYesOption(requestURLParams, "bl");
        }

        // The URL is rebuilt on each call from the current base API URL, e.g.
        // <base>presence/get?aimsid=S&f=json&t=bob&awayMsg=1.
        return HttpRequest.sendGetRequest(Session.getBaseApiUrl() + GET_PRESENCE_METHOD + "?" + requestURLParams.toString());
    }

    private void appendYesOption(StringBuilder requestURLParams, String option) {
        if (mOptions.containsKey(option)) {
            if (mOptions.get(option) == true) {
                requestURLParams.append("&");
                requestURLParams.append(option);
                requestURLParams.append("=1");
            }
        }
    }

    /**
     * Mirror of appendYesOption: adds &option=0 only when the key is present and mapped to false.
     */
    private void appendNoOption(StringBuilder requestURLParams, String option) {
        if (mOptions.containsKey(option)) {
            if (mOptions.get(option) == false) {
                requestURLParams.append("&");
                requestURLParams.append(option);
                requestURLParams.append("=0");
            }
        }
    }

    @Override
    public void processResponse(StringBuffer response)
            throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException {
        super.processResponse(response);

        // via super.processResponse, we now have JSONObject mResponseObject for accessing the json data
        throwOnError();
        
        // A reply without a data object leaves both event fields unset, so onResponseComplete
        // dispatches nothing.
        if( mResponseObject != null && mResponseObject.has("data") ) {
            JSONObject data = mResponseObject.getJSONObject("data");
            if ( data.has(USERS) ) {
                JSONArray buddies = data.getJSONArray(USERS);
                int len = buddies.length();
                mBuddyEvents = new ArrayList<UserEvent>();
                for(int i=0; i<len; i++) {
                    User buddy = new User(buddies.getJSONObject(i));
                    // Every user event carries the status code, text and detail code of the whole
                    // reply.
                    UserEvent userEvent = new UserEvent("buddyPresenceResult", buddy, mStatusCode, mStatusText, mStatusDetailCode);
                    mBuddyEvents.add(userEvent);
                }
            }
            if ( data.has(GROUPS) ) {
                // The buddy list is built from the full data object together with the session's
                // own user info.
                BuddyList buddyList = new BuddyList(mSession.getMyInfo(), data);
                mEvent = new BuddyListEvent("buddyListReceived", null, null, buddyList, mStatusCode, mStatusText, mStatusDetailCode);
            }
        }
    }

    @Override
    public void onResponseComplete(boolean isCancelled) {
        super.onResponseComplete(isCancelled);
        // User events go out first, then the buddy list event if one was built.
        if (mError == null && mBuddyEvents != null && !isCancelled) {
            for (UserEvent userEvent : mBuddyEvents) {
                mEventManager.dispatchEvent(userEvent);
            }
            
            if(mEvent != null) {
                mEventManager.dispatchEvent(mEvent);
            }
        }
    }
    
}
