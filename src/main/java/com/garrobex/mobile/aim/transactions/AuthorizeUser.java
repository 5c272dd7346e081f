/*
 * Answers a buddy authorization request. run sends a GET with the session id, JSON format, the
 * user's name as t, an optional request id and service name, and authorized set to 1 or 0 from the
 * accepted flag. onResponseComplete runs the base completion first. Unless cancelled, it then
 * calls the optional TransactionResult: onSuccess for status 200, onError for any other status.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.data.lifestream.LifestreamUser;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class AuthorizeUser extends AsyncTransaction {

    private static final String AUTHORIZE_USER_METHOD = "buddylist/authorizeUser";
    private static final String AUTHORIZE_USER_URL = Session.getBaseApiUrl() + AUTHORIZE_USER_METHOD;

    /**
     * This private field hides the base class's mRequestId inside this class. It holds the id of
     * the authorization request being answered, sent as r.
     */
    private String mRequestId;
    private LifestreamUser mUser;
    private TransactionResult mResult;
    private boolean mAccepted;
    private String mServiceName;

    public AuthorizeUser(LifestreamUser lifestreamUser, String requestId, boolean accepted, String serviceName, TransactionResult result) {
        mRequestId = requestId;
        mUser = lifestreamUser;
        mResult = result;
        mAccepted = accepted;
        mServiceName = serviceName;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException {

        /** Build the requestURLParams */
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + mSession.getSessionId());
        requestURLParams.append("&f=json");

        // Prefer the display name, fall back to the service user name
        boolean nullDisplayName = StringUtil.isNullOrEmpty(mUser.getDisplayName());
        // The display name is preferred, with the service user name as fallback; if both are
        // empty, t is omitted. These values are URL encoded.
        if (!nullDisplayName)
            requestURLParams.append("&t=" + URLEncoder.encode(mUser.getDisplayName(), "UTF-8"));
        else {
            boolean nullId = StringUtil.isNullOrEmpty(mUser.getServiceUserName());
            if (!nullId)
                requestURLParams.append("&t=" + URLEncoder.encode(mUser.getServiceUserName(), "UTF-8"));
        }

        if (!StringUtil.isNullOrEmpty(mRequestId))
            requestURLParams.append("&r=" + mRequestId);

        if (!StringUtil.isNullOrEmpty(mServiceName))
        {
            requestURLParams.append("&serviceName=");
            requestURLParams.append(URLEncoder.encode(mServiceName, "UTF-8"));
        }

        // For accepted true, request id 42 and no service name, the query ends in
        // &r=42&authorized=1.
        if (mAccepted)
            requestURLParams.append("&authorized=1");
        else
            requestURLParams.append("&authorized=0");

        /** Build the request URL */
        StringBuilder builder = new StringBuilder();
        builder.append(AUTHORIZE_USER_URL);
        builder.append("?");
        builder.append(requestURLParams.toString());

        /** return the JSON String */
        return executeGetRequest(builder.toString());
    }

    @Override
    public void processResponse(String jsonResponse)
            throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

        /** Pass the response to the parent class */
        super.processResponse(jsonResponse);
    }

    @Override
    public void onResponseComplete(boolean cancelled) {
        super.onResponseComplete(cancelled);

        if (mResult != null && !cancelled) {

            if (mStatusCode == 200)
                mResult.onSuccess();
            else
                mResult.onError();
        }
    }

    /**
     * For each non-cancelled completion exactly one of these runs; a cancelled request calls
     * neither.
     */
    public interface TransactionResult {

        void onSuccess();

        void onError();
    }
}
