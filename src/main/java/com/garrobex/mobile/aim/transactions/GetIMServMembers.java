/*
 * Fetches the member list of a named group chat. processResponse turns the reply into an
 * IMServMembersList and wraps it, together with the status fields, in an event. On completion,
 * unless cancelled, the list goes first to the direct listener and then the event to the event
 * manager.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.IMServMembersList;
import com.garrobex.mobile.aim.events.IMServMemberListEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIMServMembers extends AsyncTransaction {

    private static final String GET_IMSERV_MEMBERS_METHOD = "imserv/getMembers";
    private static final String GET_IMSERV_MEMBERS_URL = Session.getBaseApiUrl() + GET_IMSERV_MEMBERS_METHOD;
    private IMServMembersList mIMServMemberList;

    private String mImservName;
    private IMServMemberListEvent mEvent;
    private Listener mListener;

    public interface Listener {
        void onCompleted(IMServMembersList members);
    }

    public GetIMServMembers(String name, Listener completedListener) {
        mImservName = name;
        mListener = completedListener;
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        String url = GET_IMSERV_MEMBERS_URL + "?";

        String params = "aimsid=" + mSession.getSessionId();
        params += "&f=json";
        // The name is URL-encoded as UTF-8, so spaces and symbols in a group name survive the
        // query string.
        params += "&imserv=" + URLEncoder.encode(mImservName, "UTF-8");
        url += params;

        return executeGetRequest(url);
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {

        super.processResponse(response);

        // Reset first so that on an error both the listener and the event carry null instead of
        // any earlier list.
        mIMServMemberList = null;
        if (mResponseObject != null && mError == null) {
            JSONObject data = mResponseObject.optJSONObject("data");
            mIMServMemberList = new IMServMembersList(data);
        }

        // The event is created on success and on failure alike, so subscribers still receive the
        // status code and text when the list is null.
        if (mEvent == null) {
            mEvent = new IMServMemberListEvent("imServListMembmerReceived", mIMServMemberList, mStatusCode,
                                               mStatusText, mStatusDetailCode);
            mEvent.setRequestId(mRequestId);
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);

        // The listener runs before the event is dispatched.
        if (!cancelled) {
            if (mListener != null) {
                mListener.onCompleted(mIMServMemberList);
            }

            if (mEvent != null) {
                mEventManager.dispatchEvent(mEvent);
            }
        }
    }
}
