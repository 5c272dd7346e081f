/*
 * Signs a user on with screen name and password and turns the server's reply into an AuthEvent.
 * The setters supply the credentials, and run encodes them into a POST body sent to the auth
 * endpoint. processResponse then reads the reply: a JSON reply gives the token, its expiry, the
 * session secret and the host time, and an HTML reply has its title parsed into a status that is
 * sent out at once. onResponseComplete dispatches the stored event only while the shared session
 * is still "authenticating".
 */
package com.garrobex.mobile.aim.transactions;

import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.AuthToken;
import com.garrobex.mobile.aim.events.AuthEvent;
import com.garrobex.mobile.aim.events.ErrorEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOn extends AsyncTransaction {
    /**
     * Key of the token string inside the "token" object of the reply's data node.
     */
    private static final String AUTH_TOKEN = "a";
    private static final String EXPIRES_IN = "expiresIn";
    private static final String HOST_TIME = "hostTime";
    private static final String SESSION_SECRET = "sessionSecret";
    
    private static final String SIGN_ON_HTML_TITLE_END_TAG = "</title>";
    private static final String SIGN_ON_HTML_TITLE_TAG = "<title>";
    private static final String SIGN_ON_METHOD = "auth/clientLogin";
    /**
     * Built once, when the class is first loaded, from the base auth URL at that moment.
     */
    private static final String SIGN_ON_URL = Session.getBaseAuthUrl() + SIGN_ON_METHOD;
    
    private static final String TOKEN = "token";
    
    private AuthEvent mAuthEvent;
    private String mPassword;
    
    private String mScreenName;
    private String mSecurID;
    /**
     * The shared session is read when the object is built; onResponseComplete checks its state
     * string.
     */
    private Session mSession = Globals.getSession();

    public SignOn() {
    }

    private static String encode(String arg) throws UnsupportedEncodingException {
        return URLEncoder.encode(arg, "UTF-8");
    }

    @Override
    public String run() throws IOException {
        StringBuilder requestURLParams = new StringBuilder();
        
        requestURLParams.append("&devId=").append(Session.getDevID());
        requestURLParams.append("&f=json");
        // setScreenName and setPassword must be called before run, because their values are passed
        // to URLEncoder here and below.
        requestURLParams.append("&s=").append(encode(mScreenName));
        requestURLParams.append("&clientName=").append(encode(Globals.sContext.getClientName()));
        requestURLParams.append("&clientVersion=").append(encode(AIMUtils.getClientVersion(Globals.sContext)));
        
        //request a longterm token
        requestURLParams.append("&tokenType=").append("longterm");
        
        requestURLParams.append("&cacheflag=").append("3");

        if (!StringUtil.isNullOrEmpty(mSecurID)) {
            requestURLParams.append("&securid=").append(mSecurID);
        }
        
        if (Globals.tracing()) {
            Log.d("aim", "SignOn.executeGetRequest():");
            Log.d("aim", "requestURLParams:" + requestURLParams.toString());
        }
        //do not show password when not necessary to do so
        requestURLParams.append("&pwd=").append(encode(mPassword));

        // The body is the form-encoded parameter string; the reply text comes back to the caller
        // of run.
        return executePostRequest(SIGN_ON_URL, null, requestURLParams.toString().getBytes());
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
        String token = "";
        String expiresIn = "";

        long hostTime = 0;
        long clientTime = 0;

        String sessionSecret = "";
        
        // A JSON reply goes to token parsing. Any other reply is first tried as HTML and then
        // handed to the base class.
        boolean isJson = AIMUtils.isJSON(response);
        
        if (!isJson) {
            if (Globals.tracing()) {
                Log.d("aim", "SignOn.processResponse(): response is not JSON format!");
                Log.d("aim", "response:" + response.toString());
            }
            boolean isHtml = AIMUtils.isHtml(response);
            boolean isHandledByHTML = false;
            if (isHtml) {
                if (!StringUtil.isNullOrEmpty(response) && Globals.tracing()) {
                    Log.d("aim", "SignOn.processResponse(): response is HTML. Handling HTML");
                    Log.d("aim", "response:" + response.toString());
                }
                // True only when the HTML title held a numeric status; the event has then already
                // been dispatched and the task cancelled.
                isHandledByHTML = handleHtmlResponse(response);
            }
            if (!isHandledByHTML) {
                if (Globals.tracing()) { // we should never be here.
                    Log.d("aim", "SignOn.processResponse(): response is not HTML either. We should never be here!");
                }
                if (!StringUtil.isNullOrEmpty(response)) {
                    if (Globals.tracing()) {
                        Log.d("aim", "response:" + response.toString());
                    }
                    // A non-empty reply that is neither JSON nor a usable HTML title is left to
                    // the base class.
                    super.processResponse(response);
                } else {
                    if (Globals.tracing()) {
                        Log.d("aim", "empty response");
                    }
                    // An empty reply has nothing to parse, so the base class error path is used.
                    super.throwOnError();
                }
            }
        } else {
        
            // Runs first, because mResponseObject and the status fields read below are set by this
            // step.
            super.processResponse(response);
            
            if (Globals.tracing()) {
                // the response carries the token and session secret, so it is not logged
                Log.d("aim", "SignOn.processResponse():");
            }
            if (mResponseObject != null) {
                
                if(mResponseObject.has("data")){
                        
                    JSONObject dataNode = mResponseObject.getJSONObject("data");
                        
                    if (dataNode.has(TOKEN)) {
         
                        JSONObject tokenNode = dataNode.getJSONObject(TOKEN);
                        // getString throws JSONException if "a" or "expiresIn" is missing, so a
                        // token object without them ends the whole method.
                        token = tokenNode.getString(AUTH_TOKEN);
                        expiresIn = tokenNode.getString(EXPIRES_IN);
                    }
                        
                    // Missing values fall back to an empty secret and a host time of 0.
                    sessionSecret = dataNode.optString(SESSION_SECRET, "");
                   
                    hostTime = dataNode.optLong(HOST_TIME, 0);
                    
                    // The client time is stored in seconds to match the host time, e.g. 5,250 ms
                    // becomes 5.
                    clientTime = (AIMUtils.getDateInMilliseconds() / 1000);
                        
                }
                // fire auth event
        
                if (mStatusDetailCode == 3011 || mStatusDetailCode == 3012 || mStatusDetailCode == 3013 || mStatusDetailCode == 3014 || mStatusDetailCode == 3015|| mStatusDetailCode == 3019) {
                    //these detail codes get an auth event without a token
                    mAuthEvent = new AuthEvent(mStatusCode, mStatusText, mStatusDetailCode,  null ,  null, "", "", "");
                } else if (mStatusCode == 200) {
                    // Stays null if key setup fails, and the event then carries a null session
                    // key.
                    String sessionKey = null;
                    try {
                        // The session key is the HMAC-SHA256 of the password and the session
                        // secret; StartSession later signs its request with a session key.
                        sessionKey = Crypto.hmacSHA256Encode(mPassword, sessionSecret).trim();
                    } catch (InvalidKeyException e) {
                        e.printStackTrace();
                    }
                    
                    // A 200 reply is expected to carry the token object, since expiresIn is turned
                    // into a number with Long.valueOf.
                    mAuthEvent = new AuthEvent(mStatusCode, mStatusText, mStatusDetailCode, new AuthToken(token, Long.valueOf(expiresIn),
                            hostTime, clientTime),
                            sessionKey, "", "", "");    
                } else { 
                    if(Globals.tracing()){
                        Log.d("aim", "Error in SignOn.processResponse():mStatusCode: " +mStatusCode);
                        Log.d("aim", "Error in SignOn.processResponse():mStatusDetailCode: " +mStatusDetailCode);
                        if(!StringUtil.isNullOrEmpty(mStatusText)){
                            Log.d("aim", "Error in SignOn.processResponse():mStatusText: " +mStatusText);
                        }
                    }
                    // Any other status gets an event with no token, so listeners can still see the
                    // code and text.
                    mAuthEvent = new AuthEvent(mStatusCode, mStatusText, mStatusDetailCode,  null , null, "", "", "");
                }
                
            }
            
        }
    }

    @Override
    public void onResponseComplete(boolean isCancelled) {
        super.onResponseComplete(isCancelled);
        
        if (!isCancelled) {
            if (mError == null) {
                // A reply that arrives after the session has left "authenticating" is dropped
                // without dispatch.
                if (mSession.getSessionState().equals("authenticating")) {
                    if (mAuthEvent != null) {
                        mEventManager.dispatchEvent(mAuthEvent);
                    }
                }
            } else {
                // Any recorded error is reported as an "exception" ErrorEvent in place of the auth
                // event.
                mEventManager.dispatchEvent(new ErrorEvent("exception", mError));
            }
        }
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setSecurID(String securID) {
        mSecurID = securID;
    }
    
    private boolean handleHtmlResponse(String response) {
        boolean isHandledByHtml = false;
        if (response.contains(SIGN_ON_HTML_TITLE_TAG) && response.contains(SIGN_ON_HTML_TITLE_END_TAG)) {
            int startIndex = response.indexOf(SIGN_ON_HTML_TITLE_TAG);
            startIndex += SIGN_ON_HTML_TITLE_TAG.length();

            int endIndex = response.indexOf(SIGN_ON_HTML_TITLE_END_TAG);
            // More than three characters must sit between the tags, because the first three are
            // parsed as the status. For example, "<title>503 Service Unavailable</title>" gives
            // status 503 and text "503 Service Unavailable".
            if ((startIndex + 3) < endIndex) {
                String errorCode = response.substring(startIndex, endIndex);
                try {
                    // If the first three characters are not digits (e.g. "Login"),
                    // NumberFormatException is caught, false is returned and the base class
                    // handles the reply.
                    mStatusCode = Integer.parseInt(errorCode.substring(0, 3));
                    mStatusText = errorCode;
                    // Sent at once on the UI thread with the whole HTML body appended to the text,
                    // since this path never sets mAuthEvent.
                    mEventManager.dispatchEventOnUiThread(new AuthEvent(mStatusCode, mStatusText + ":" + response,
                                mStatusDetailCode, null, null, "", "", ""));
                    isHandledByHtml = true;
                    cancel();
                } catch(NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return isHandledByHtml;
    }

    @Override
    public void onError(Error e) {
        // Logs the message, lets the base class record the error, then calls throwOnError and
        // prints whatever it throws, so nothing leaves this method.
        String exceptionName = e.getMessage();
        Log.e("aim", "SignIn error: " + exceptionName);

        super.onError(e);
        try {
            super.throwOnError();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}
