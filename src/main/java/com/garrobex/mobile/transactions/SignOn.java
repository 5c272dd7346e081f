/*
 * Logs a user in with a screen name, a password and an optional second factor, and turns the reply
 * into an authentication event. Callers set the credentials through the setters before run(),
 * which POSTs URL-encoded parameters to the auth URL. processResponse extracts the token, its
 * lifetime, the session secret and the host time, records the client time, and builds an
 * AuthEvent. A session key is derived from the secret and password only for a 200 status.
 * onResponseComplete dispatches that event only while the session is authenticating, or an
 * ErrorEvent if the transaction failed.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.AuthToken;
import com.garrobex.mobile.events.AuthEvent;
import com.garrobex.mobile.events.ErrorEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.Crypto;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOn extends AsyncTransaction {
    private static final String AUTH_TOKEN = "a";
    private static final String SESSION_SECRET = "sessionSecret";
    private static final String HOST_TIME = "hostTime";
    private static final String TOKEN = "token";
    private static final String EXPIRES_IN = "expiresIn";
    private static final String SIGN_ON_METHOD = "auth/clientLogin";
    private static final String SIGN_ON_URL = Session.getBaseAuthUrl() + SIGN_ON_METHOD;

    private String mScreenName;
    private String mPassword;
    /**
     * Host and client times are captured together when the reply is parsed, so the AuthToken holds
     * both clocks from the same moment.
     */
    private long mHostTime;
    private long mClientTime;
    private String mToken;
    private String mExpiresIn;
    private String mSessionSecret;
    private String mSecurID;
    private AuthEvent mAuthEvent;
    private Session mSession = Globals.getSession();

    public void setScreenName(String screenName) {
        this.mScreenName = screenName;
    }

    public void setPassword(String password) {
        this.mPassword = password;
    }

    public void setSecurID(String securID) {
        this.mSecurID = securID;
    }

    @Override
    public StringBuffer run() throws IOException{
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("&devId=");
        requestURLParams.append(Session.getDevID());
        requestURLParams.append("&f=json");
        requestURLParams.append("&s=");
        // A null screen name or password makes URLEncoder throw NullPointerException, so both
        // setters must be called before run().
        requestURLParams.append(URLEncoder.encode(mScreenName, "UTF-8"));
        requestURLParams.append("&pwd=");
        requestURLParams.append(URLEncoder.encode(mPassword, "UTF-8"));
        requestURLParams.append("&clientName=");
        requestURLParams
                .append(URLEncoder.encode(Globals.sContext.getClientName(), "UTF-8"));
        requestURLParams.append("&clientVersion=");
        requestURLParams.append(URLEncoder.encode(mSession.getClientVersion(), "UTF-8"));
        requestURLParams.append("&tokenType=longterm");
        requestURLParams.append("&cacheflag=3");
        // The second factor is added only when it is non-empty, and it is appended as given.
        if (!StringUtils.isNullOrEmpty(mSecurID)) {
            requestURLParams.append("&securid=");
            requestURLParams.append(mSecurID);
        }
            
        StringBuffer authResult = HttpRequest.sendPostRequest(SIGN_ON_URL,
                requestURLParams.toString().getBytes(), null);

        return authResult;
    }

    @Override
    public void processResponse(StringBuffer responseBuffer)
            throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
        super.processResponse(responseBuffer);
        // When no response object was parsed, mAuthEvent stays null.
        if (mResponseObject != null) {
            if(mResponseObject.has("data")){
                JSONObject jsonData = mResponseObject.getJSONObject("data");
                if(jsonData.has(TOKEN)){
                    JSONObject jsonToken = jsonData.getJSONObject(TOKEN);
                    
                    // getString throws JSONException if the token object lacks either field.
                    mToken = jsonToken.getString(AUTH_TOKEN);
                    mExpiresIn = jsonToken.getString(EXPIRES_IN);
                }
                // A missing secret becomes "" and a missing host time becomes 0, rather than
                // failing.
                mSessionSecret = jsonData.optString(SESSION_SECRET, "");
                mHostTime = jsonData.optLong(HOST_TIME, 0);
                mClientTime = getDateInSeconds();
            }

            // These detail codes never yield a usable token
            if (mStatusDetailCode == 3011
                    || mStatusDetailCode == 3012
                    || mStatusDetailCode == 3013
                    || mStatusDetailCode == 3014
                    || mStatusDetailCode == 3015
                    || mStatusDetailCode == 3019) {
                // Checked before the 200 branch, so these detail codes produce a token-less event
                // even when the status is 200.
                mAuthEvent = new AuthEvent(mStatusCode, mStatusText, mStatusDetailCode, null,
                        null, "", "", "");
            } else if (mStatusCode == 200) {
                String sessionKey = null;
                try {
                    // If key creation throws InvalidKeyException, the event still carries the
                    // token but with a null session key.
                    sessionKey = Crypto.createSessionKey(mSessionSecret, mPassword);
                } catch (InvalidKeyException e) {
                    e.printStackTrace();
                }
                
                // Long.valueOf throws NumberFormatException when no token object was present
                // (mExpiresIn is still null) or when expiresIn is not numeric.
                mAuthEvent = new AuthEvent(mStatusCode, mStatusText, mStatusDetailCode, 
                        new AuthToken(mToken, Long.valueOf(mExpiresIn), mHostTime, mClientTime),
                        sessionKey, "", "", "");
            } else {
                mAuthEvent = new AuthEvent(mStatusCode, mStatusText, mStatusDetailCode, null,
                        null, "", "", "");
            }
        }
    }

    @Override
    public void onResponseComplete(boolean wasCancelled) {
        super.onResponseComplete(wasCancelled);
        if(!wasCancelled){
            if(mError == null){
                // A reply that arrives after the session has left the authenticating state is
                // dropped without an event.
                if(mSession.getSessionState().equals("authenticating")){
                    mEventManager.dispatchEvent(mAuthEvent);
                }
            } else {
                mEventManager.dispatchEvent(new ErrorEvent("exception", mError));
            }
        }
    }
}
