/*
 * Asks whether chats with one buddy are off the record and reports the answer as a boolean to a
 * listener. processResponse reads the "offTheRecord" string from the reply's data.
 * onResponseComplete passes the result on unless the request was cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOffTheRecord extends AsyncTransaction {

    public interface Listener {
        void onCompleted(boolean offTheRecord);
    }

    private Listener mListener;

    private static final String GET_OFF_THE_RECORD_METHOD = "buddylist/getOTR";
    private static final String GET_OFF_THE_RECORD_URL = Session.getBaseApiUrl() + GET_OFF_THE_RECORD_METHOD;

    private String mUniqueBuddyId;

    /**
     * Defaults to false, which is also what the listener receives after an error or an
     * unrecognised reply.
     */
    private boolean mOffTheRecord;

    public GetOffTheRecord(String targetBuddy, Listener completedListener) {
        mUniqueBuddyId = targetBuddy;
        mListener = completedListener;
    }

    public String run() throws IOException, NoSuchAlgorithmException {
        String params = "aimsid=" + mSession.getSessionId();
        params += "&f=json";
        // The buddy id is URL-encoded as UTF-8 before being sent as "t".
        params += "&t=" + URLEncoder.encode(mUniqueBuddyId, "UTF-8");

        return executeGetRequest(GET_OFF_THE_RECORD_URL + "?" + params);
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
            JSONException {
        super.processResponse(response);

        if (mResponseObject != null && mError == null) {
            JSONObject data = mResponseObject.optJSONObject("data");
            if (data != null) {
                String otrStatus = data.optString("offTheRecord");
                // Only "1" and "0" are recognised; "1" gives true, while any other value, or a
                // missing key, leaves the default false.
                if (!StringUtil.isNullOrEmpty(otrStatus)) {
                    if (otrStatus.equals("1")) {
                        mOffTheRecord = true;
                    }
                    else if (otrStatus.equals("0")) {
                        mOffTheRecord = false;
                    }
                }
            }
        }
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);
        if (!cancelled) {
            if (mListener != null) {
                // The listener cannot tell a false answer from a failed request, since both
                // deliver false.
                mListener.onCompleted(mOffTheRecord);
            }
        }
    }
}
