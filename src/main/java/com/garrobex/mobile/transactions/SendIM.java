/*
 * Sends one instant message to a buddy via im/sendIM and reports the result as an imSendResult
 * IMEvent. run() encodes the recipient, the text and the two Boolean flags into the GET URL, and
 * processResponse() only parses the reply. onResponseComplete() rebuilds an IM from the
 * constructor values and attaches the reply's status and any error subcode details. It dispatches
 * that event on every non-cancelled completion.
 */
package com.garrobex.mobile.transactions;

import android.util.Log;

import com.garrobex.mobile.data.IM;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.events.IMEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class SendIM extends AsyncTransaction {
    public static final int UNABLE_TO_SEND_IM = 603;
    // Limit for url length
    public static final int MAX_URL_LENGTH = 2048;
    private static final String SEND_IM_METHOD = "im/sendIM";
    /**
     * Computed once at class load from the base API URL in effect then.
     */
    private static final String SEND_IM_URL = Session.getBaseApiUrl() + SEND_IM_METHOD;
    private String mBuddyName;
    private String mMessage;
    /**
     * Sent as the literal true or false from toString(), so this flag and mOfflineIM must be
     * non-null.
     */
    private Boolean mAutoResponse;
    private Boolean mOfflineIM;

    public SendIM(String buddyName, String message, Boolean autoResponse, Boolean offlineIM) {
        mBuddyName = buddyName;
        mMessage = message;
        mAutoResponse = autoResponse;
        mOfflineIM = offlineIM;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException {
        String aimSid = "aimsid=" + mSession.getSessionId();
        String buddyName = "&t=" + URLEncoder.encode(mBuddyName);
        String message = "&message=" + URLEncoder.encode(mMessage);
        String autoResponse = "&autoResponse=" + mAutoResponse.toString();
        String offlineIM = "&offlineIM=" + mOfflineIM.toString();

        String url = SEND_IM_URL + "?" + aimSid + "&f=json" + buddyName + message + autoResponse + offlineIM;

        // Only logs the excess, e.g. a 2100-character URL logs 52; the URL is not shortened.
        if (url.length() > MAX_URL_LENGTH) {
            Log.e("libLifestream", "2048 url limit length exceeded by:" + (url.length() - MAX_URL_LENGTH));
        }

        return HttpRequest.sendGetRequest(url);
    }

    @Override
    public void processResponse(StringBuffer response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
        super.processResponse(response);
    }

    @Override
    public void onResponseComplete(boolean isCancelled) {
      // With no parsed response, base handling and imSendResult still happen, without subcodes.
	    super.onResponseComplete(isCancelled);
        
        if (!isCancelled) {
            User buddy = new User();
            buddy.setAimId(mBuddyName);
            // The IM is built locally with the current time and the session's own info as sender,
            // not read from the reply.
            IM im = new IM(mMessage, new Date(), mSession.getMyInfo(), buddy, false, mAutoResponse, mOfflineIM, false);
            IMEvent e = new IMEvent("imSendResult", im, mStatusCode, mStatusText, mStatusDetailCode);
            
            //catch error subcode
            JSONObject data = mResponseObject != null ? mResponseObject.optJSONObject("data") : null;
            if( data != null ) {
                JSONObject subCode = data.optJSONObject("subCode");
                if (subCode != null) {
                    // optString yields an empty string for a missing field, so each of these four
                    // setters gets a non-null value.
                    e.setSubCodeError(subCode.optString("error"));
                    e.setSubCodeReason(subCode.optString("reason"));
                    e.setSubCodeSubError(subCode.optString("subError"));
                    e.setSubCodeSubReason(subCode.optString("subReason"));
                }
            }
            mEventManager.dispatchEvent(e);
        }
    }
}
