/*
 * Tells the server to close the conversation between the user's id, sent as s, and a target id,
 * sent as t. The GET also carries the session id and JSON format. On completion the task removes
 * itself from the SenderManager queue, and when not cancelled it calls the listener if one is
 * present.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class CloseConversation extends AsyncTransaction {

    private static final String CLOSE_CONVERSATION_METHOD = "conversation/close";
    private static final String CLOSE_CONVERSATION_URL = Session.getBaseApiUrl() + CLOSE_CONVERSATION_METHOD;

    private String mUserAimId;
    private String mTargetAimId;
    private Listener mListener;

    public CloseConversation(String userAimId, String targetAimId) {

        mUserAimId = userAimId;
        mTargetAimId = targetAimId;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException {

        /** Build the query string */
        String requestURLParams = "aimsid=" + mSession.getSessionId();
        String f = "&f=json";
        // s and t are URL-encoded.
        String s = "&s=" + URLEncoder.encode(mUserAimId);
        String t = "&t=" + URLEncoder.encode(mTargetAimId);

        // For user u1 and target u2 the URL ends in
        // conversation/close?aimsid=...&f=json&s=u1&t=u2.
        return executeGetRequest(CLOSE_CONVERSATION_URL + "?" + requestURLParams + f + s + t);
    }

    @Override
    public void processResponse(String jsonResponse) throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException {

        super.processResponse(jsonResponse);
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        // Queue removal happens for both cancelled and finished requests, before the listener
        // check.
        SenderManager.removeFromQueue(getSenderManagerTaskId(), getClass().getSimpleName());

        // Only cancellation suppresses the callback; the status code is not checked, so the
        // listener runs on failures too.
        if (!cancelled && mListener != null)
            mListener.onCompleted();
    }

    public interface Listener {
        void onCompleted();
    }
}
