/*
 * Sends a service-login request for an outside account and hands the parsed result to a listener.
 * The constructor stores every value. run() turns those values into a GET query string and sends
 * it through the inherited executeGetRequest. After the base class has parsed the reply,
 * onResponseComplete reads the "data" object and calls the listener's success method, or calls its
 * two-argument error method. A listener must be set with setDelegate before the reply arrives, or
 * the outcome is dropped.
 */
package com.garrobex.mobile.aim.transactions.service;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceLogin extends AsyncTransaction {

    private static final String SERVICE_LOGIN_METHOD = "serviceLogin";

    /**
     * Built once when the class is loaded, so the URL uses whatever base URL Session returns at
     * that moment.
     */
    private static final String SERVICE_LOGIN_URL = Session.getBaseLifestreamApiUrl() + SERVICE_LOGIN_METHOD;

    private ServiceLoginResponseListener mDelegate;

    private String mTokenType;

    private String mServiceToken;

    private String mServiceSecret;

    private String mServiceName;

    private String mClientIP;

    private String mAuthDevId;

    private String mServiceUid;

    private String mAppKeyHost;

    private boolean mAddChat;

    private boolean mAddLifestream;

    public ServiceLogin(String tokenType, String serviceToken, String serviceSecret, String serviceName, String clientIP, String authDevId,
            String serviceUid, String appKeyHost, boolean addChat, boolean addLifestream) {

        this.mTokenType = tokenType;

        this.mServiceToken = serviceToken;

        this.mServiceSecret = serviceSecret;

        this.mServiceName = serviceName;

        this.mClientIP = clientIP;

        this.mAuthDevId = authDevId;

        this.mServiceUid = serviceUid;

        this.mAppKeyHost = appKeyHost;

        this.mAddChat = addChat;

        this.mAddLifestream = addLifestream;

        // Sets the inherited doesNotRequireSessionOnline flag. Unlike the two setter transactions,
        // this request carries no aimsid and identifies the client only by the dev id sent as k.
        doesNotRequireSessionOnline = true;

    }
    
    @Override

    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {

        // Parameter order is k, f=json, optional tokenType, serviceToken, optional serviceSecret,
        // serviceName, optional clientIP, authDevId, serviceUid unless it is "0", appKeyHost,
        // addChat and addLifestream.
        StringBuilder requestURLParams = new StringBuilder();

        requestURLParams.append("k=");

        requestURLParams.append(Session.getDevID());

        requestURLParams.append("&f=json");

        // A null optional value leaves its parameter out entirely rather than sending it empty.
        if (mTokenType != null) {

            // The one-argument URLEncoder.encode uses the platform default charset and turns
            // spaces into '+', so "a b&c" is sent as "a+b%26c".
            requestURLParams.append("&tokenType=" + URLEncoder.encode(mTokenType));

        }

        requestURLParams.append("&serviceToken=" + URLEncoder.encode(mServiceToken));

        if (mServiceSecret != null) {

            requestURLParams.append("&serviceSecret=" + URLEncoder.encode(mServiceSecret));

        }

        requestURLParams.append("&serviceName=");

        requestURLParams.append(URLEncoder.encode(mServiceName));

        if (mClientIP != null) {

            requestURLParams.append("&clientIP=" + URLEncoder.encode(mClientIP));

        }

        requestURLParams.append("&authDevId=" + URLEncoder.encode(mAuthDevId));

        // A uid of "0" counts as no uid: "0" omits the parameter, while "12345" sends
        // &serviceUid=12345.
        if (!mServiceUid.equals("0")) {

            requestURLParams.append("&serviceUid=" + URLEncoder.encode(mServiceUid));

        }

        requestURLParams.append("&appKeyHost=" + URLEncoder.encode(mAppKeyHost));

        // Booleans go out as the words true/false, not the 1/0 used by the setter transactions.
        requestURLParams.append("&addChat=" + (mAddChat ? "true" : "false"));

        requestURLParams.append("&addLifestream=" + (mAddLifestream ? "true" : "false"));

        return executeGetRequest(SERVICE_LOGIN_URL + "?" + requestURLParams.toString());

    }

    /**

     * processResponse

     *

     * @param response JSON data returned from the server

     * 

     * @throws JSONException

     * 

     * @throws NoSuchAlgorithmException

     * 

     * @throws IOException

     * 

     * @throws IllegalStateException

     */

    @Override

    public void processResponse(String response) throws IllegalStateException,

    IOException, NoSuchAlgorithmException, JSONException {

        // No throwOnError call follows the base parsing here. Success or failure is decided later
        // in onResponseComplete from mError, the cancel flag, mResponseObject and mStatusCode.
        super.processResponse(response);

    }

    @Override

    public void onResponseComplete(boolean isCancelled) {

        super.onResponseComplete(isCancelled);



        boolean isValidResponse = false;

        // Success needs all four: no error, not cancelled, a parsed object and HTTP 200. A 200
        // reply without a "data" key therefore ends in the error callback.
        if (mError == null && (!isCancelled) && (mResponseObject != null) && (mStatusCode == 200)) {

            if (mResponseObject.has("data")) {

                try {

                    JSONObject dataNode = mResponseObject.getJSONObject("data");

                    // The opt getters return "" or 0 for missing keys, so a "data" object lacking
                    // some fields still counts as success, with blanks passed on.
                    String token = dataNode.optString("openauthToken");

                    String secret = dataNode.optString("openauthSecret");

                    long hostTime = dataNode.optLong("hostTime");

                    long expiration = dataNode.optLong("expiresIn");

                    String username = dataNode.optString("loginId");

                    String profileUrl = dataNode.optString("serviceProfileUrl");

                    String iconUrl = dataNode.optString("serviceIconUrl");
                    
                    String displayName = dataNode.optString("serviceUserName");

                    // getJSONObject is the only call here that can throw. If "data" is not an
                    // object, the catch leaves isValidResponse false and the error callback below
                    // fires.
                    isValidResponse = true;

                    if (mDelegate != null) {
                    	
                    	mDelegate.onServiceLoginComplete(token, secret, hostTime, expiration, username, profileUrl, iconUrl , displayName);
                    	
                    }
                    

                }

                catch (JSONException e) {

                    e.printStackTrace();

                }

            }

        }

        // A cancelled request calls neither callback. Every other failure reports the status code
        // and status text.
        if (!isValidResponse && (!isCancelled) && mDelegate != null) {

        	mDelegate.onServiceLoginError(mStatusCode, mStatusText);

        }

    }

    /**
     * @return the mDelegate

     */

    public ServiceLoginResponseListener getDelegate() {

        return mDelegate;

    }

    /**

     * @param delegate the mDelegate to set

     */

    public void setDelegate(ServiceLoginResponseListener delegate) {

        mDelegate = delegate;

    }

    /**
     * Of the three error overloads, only the (int, String) one is called in this class.
     */
    public interface ServiceLoginResponseListener {

        void onServiceLoginComplete(String openAuthToken, String secret, long hostTime, long expiration, String loginId,
        		String profileUrl, String iconUrl, String displayName);

        void onServiceLoginError();

        void onServiceLoginError(int statusCode);

        void onServiceLoginError(int statusCode, String statusText);

    }

}
