/*
 * Sends a GET to conversation/update with the session id, f=json, s and t, adding activeTime and
 * focusTime only when each is not -1. The response is parsed without a status check. Completion
 * removes the task from the SenderManager queue and, unless cancelled, notifies a listener if one
 * is set.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class UpdateConversation extends AsyncTransaction
{
    public interface Listener
    {
        void onCompleted();
    }

    private static final String UPDATE_CONVERSATION_METHOD = "conversation/update";
    /**
     * Built once when the class loads, so every request uses the base API URL from that moment.
     */
    private static final String UPDATE_CONVERSATION_URL = Session
        .getBaseApiUrl() + UPDATE_CONVERSATION_METHOD;
    private String mUserAimId;
    private String mTargetAimId;
    /**
     * -1 leaves the value out of the query; with activeTime 30 and focusTime -1 the query ends in
     * &activeTime=30.
     */
    private int mActiveTime = -1;
    private int mFocusTime = -1;
    private Listener mListener;

    public UpdateConversation(String userAimId, String targetAimId, int activeTime, int focusTime)
    {
        this.mUserAimId = userAimId;
        this.mTargetAimId = targetAimId;
        this.mActiveTime = activeTime;
        this.mFocusTime = focusTime;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException
    {
        StringBuilder requestURLParams = new StringBuilder();

        requestURLParams.append("aimsid="+ mSession.getSessionId());
        requestURLParams.append("&f=json");
        requestURLParams.append("&s="+ URLEncoder.encode(mUserAimId));
        requestURLParams.append("&t="+ URLEncoder.encode(mTargetAimId));
        if(mActiveTime != -1)
        {
            requestURLParams.append("&activeTime=" + mActiveTime);
        }
        if(mFocusTime != -1)
        {
            requestURLParams.append("&focusTime=" + mFocusTime);
        }

        return executeGetRequest(UPDATE_CONVERSATION_URL +
                "?" + requestURLParams.toString());
    }

    @Override
    public void processResponse(String string) throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException
    {
        // No throwOnError follows, so a non-200 status does not throw here.
        super.processResponse(string);

    }

    @Override
    public void onResponseComplete(boolean isCancelled)
    {
        // Removes the task itself, passing the class name, instead of calling
        // super.onResponseComplete.
        SenderManager.removeFromQueue(getSenderManagerTaskId(),
                this.getClass().getSimpleName());
        if(!isCancelled)
        {
            if(mListener != null)
            {
                mListener.onCompleted();
            }
        }
    }
}
