/*
 * Asks the server to add a temporary buddy and reports back through a listener. run sends the
 * session id, JSON format, and the URL-encoded id as t. onResponseComplete removes the task from
 * the SenderManager queue. Unless cancelled, it gives the listener a UserProxy wrapping a new User
 * on status 200, or a null proxy on any other status.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.UserProxy;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class AddTempBuddy extends AsyncTransaction {

    private static final String ADD_TEMP_BUDDY_METHOD = "aim/addTempBuddy";
    private static final String ADD_TEMP_BUDDY_URL = Session.getBaseApiUrl() + ADD_TEMP_BUDDY_METHOD;

    private String mUser;
    private Listener mListener;

    public AddTempBuddy(String user, Listener listener) {
        mUser = user;
        mListener = listener;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException {
        String requestURLParams = "aimsid=" + mSession.getSessionId();
        String f = "&f=json";
        String t = "&t=" + URLEncoder.encode(mUser);

        return executeGetRequest(ADD_TEMP_BUDDY_URL + "?" + requestURLParams + f + t);
    }

    @Override
    public void processResponse(String jsonResponse) throws IllegalStateException, IOException,
                                                            NoSuchAlgorithmException, JSONException {

        super.processResponse(jsonResponse);
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        SenderManager.removeFromQueue(getSenderManagerTaskId(), getClass().getSimpleName());

        if (!cancelled) {
            // On a non-200 status the listener still gets the target id, so it can tell which
            // request failed from the null proxy. With no listener this early return is skipped,
            // and nothing further is reported.
            if (mStatusCode != 200 && mListener != null) {
                mListener.onCompleted(null, mUser);
                return;
            }

            User user = new User();
            user.setAimId(mUser);
            // The proxy carries only the id; no other user fields are filled from the response.
            UserProxy userProxy = new UserProxy(user);

            if (mListener != null)
                mListener.onCompleted(userProxy, mUser);
        }
    }

    public interface Listener {
        void onCompleted(UserProxy userProxy, String targetAimId);
    }
}
