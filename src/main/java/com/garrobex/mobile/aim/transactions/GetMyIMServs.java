/*
 * Fetches the list of group chats the user belongs to. processResponse builds an IMServList and an
 * "imServListReceived" event from the converted "data" object. onResponseComplete, unless
 * cancelled, gives the list to the optional listener and then dispatches the event.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.IMServList;
import com.garrobex.mobile.aim.events.IMServListEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMyIMServs extends AsyncTransaction {

    public interface Listener {
        void onCompleted(IMServList parser);
    }

    private Listener mListener;
    
    private IMServListEvent mEvent;
    /**
     * Package-private, unlike the other fields, and set only when a list was parsed.
     */
    IMServList mIMServList;

    private static final String GET_IMSERVS_METHOD = "imserv/getMy";
    private static final String GET_IMSERVS_URL = Session.getBaseApiUrl() + GET_IMSERVS_METHOD;

    public GetMyIMServs(Listener completedListener) {
        // Chains to the no-argument constructor, then adds the listener.
        this();
        mListener = completedListener;
    }

    public GetMyIMServs() {
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        String params = "aimsid=" + mSession.getSessionId();
        params += "&f=json";

        String url = GET_IMSERVS_URL + "?";
        url += params;

        return executeGetRequest(url);
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {
        super.processResponse(response);
        
        // On error or a missing body, neither the list nor the event is set.
        if (mResponseObject != null && mError == null) {
            JSONObject data = AIMUtils.convertJSONObject(mResponseObject.optJSONObject("data"));
            if (data != null) {
                IMServList imServList = new IMServList(data);
                if (imServList != null) {
                    mEvent = new IMServListEvent("imServListReceived", imServList, mStatusCode, mStatusText,
                                                 mStatusDetailCode);
                    mEvent.setRequestId(mRequestId);
                    mIMServList = imServList;
                }
            }
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);
        
        if (!cancelled) {
            // On failure the listener is still called, with null, and no event is dispatched.
            if (mListener != null) {
                mListener.onCompleted(mIMServList);
            }
            
            if(mEvent != null)
                mEventManager.dispatchEvent(mEvent);
        }
    }
}
