/*
 * Adds a user to a named buddy-list group on the server. run builds a GET query with the session
 * id, JSON format, the URL-encoded buddy and group, and an optional locationGroup=1 flag. On
 * completion the task leaves the SenderManager queue. Unless cancelled, it then dispatches a
 * buddyAddResult BuddyListEvent with the status fields and request id, and calls the optional
 * listener.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.BuddyListEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class AddBuddy extends AsyncTransaction {

    private static final String ADD_BUDDY_METHOD = "buddylist/addBuddy";
    /**
     * Built once when the class is loaded, so it uses whatever base URL Session returns at that
     * moment.
     */
    private static final String ADD_BUDDY_URL = Session.getBaseApiUrl() + ADD_BUDDY_METHOD;

    private String mUser;
    private String mGroup;
    private Listener mListener;
    private boolean mLocationGroup;

    public AddBuddy(String user, String group) {
        this(user, group, false);
    }

    /**
     * The only constructor that can set the location flag; the other two pass false.
     */
    public AddBuddy(String user, String group, boolean locationGroup) {
        mUser = user;
        mGroup = group;
        mLocationGroup = locationGroup;
    }

    public AddBuddy(String user, String group, Listener listener) {
        this(user, group, false);
        mListener = listener;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException {
        /** Build the requestURLParams */
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");
        // The one-argument URLEncoder.encode uses the platform default charset. A space in the
        // name becomes '+'.
        requestURLParams.append("&buddy=" + URLEncoder.encode(mUser));
        requestURLParams.append("&group=" + URLEncoder.encode(mGroup));
        if (mLocationGroup)
            requestURLParams.append("&locationGroup=1");

        /** Build the request URL */
        StringBuilder builder = new StringBuilder();
        builder.append(ADD_BUDDY_URL);
        builder.append("?");
        builder.append(requestURLParams.toString());

        /** return the JSON String */
        return executeGetRequest(builder.toString());
    }

    @Override
    public void processResponse(String jsonResponse)
            throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

        super.processResponse(jsonResponse);
    }

    @Override
    public void onResponseComplete(boolean cancelled) {

        // Queue removal comes first and happens for cancelled responses too.
        SenderManager.removeFromQueue(getSenderManagerTaskId(), getClass().getSimpleName());

        if (!cancelled) {
            User user = new User();
            user.setAimId(mUser);

            Group group = new Group();
            group.setLabel(mGroup);

            BuddyListEvent event = new BuddyListEvent("buddyAddResult", user, group, null, mStatusCode, mStatusText, mStatusDetailCode, null);

            // The event is dispatched on failure as well. In that case succeeded is simply not
            // set, and the status code, text and detail code carry the outcome.
            if (mError == null)
                event.setSucceeded(true);

            event.setRequestId(mRequestId);
            mEventManager.dispatchEvent(event);

            // Called after every non-cancelled completion, whether the add succeeded or not.
            if (mListener != null)
            	mListener.onCompleted();
        }
    }

    public interface Listener {
        void onCompleted();
    }
}
