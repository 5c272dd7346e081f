/*
 * Starts a messaging session using the auth token and session key stored in the shared session.
 * run sets the session state to "starting" and builds a query string from the token, capabilities,
 * client and device details, language and timeout. It signs that string with the session key and
 * sends it as a GET. processResponse maps failure statuses to session states, or builds a
 * SessionEvent holding the fetch URL, session id, user info and well-known URLs.
 * onResponseComplete either signs off, after setCancelled(true), or dispatches that event if the
 * state is still "starting".
 */
package com.garrobex.mobile.aim.transactions;

import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.DeviceIDUtil;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StartSession extends AsyncTransaction {

    /**
     * Key names read from the reply's data node.
     */
    public static final String AIMSID = "aimsid";
    
    /**
     * A device id equal to this constant is treated as invalid, and both device parameters are
     * then left out.
     */
    private static final String ALL_DROID_2_UNIQUE_DEVICE_ID_ERROR = "9774d56d682e549c";
    
    public static final String EMPTY = "";
    
    public static final String FETCH_BASE_URL = "fetchBaseURL";
    
    private static final String START_SESSION_METHOD = "aim/startSession";
    
    /**
     * Built once, when the class is first loaded, from the base API URL.
     */
    private static final String START_SESSION_URL = com.garrobex.mobile.aim.models.Session.getBaseApiUrl() + START_SESSION_METHOD;
    
    public static final String TIME_TO_NEXT_FETCH = "timeToNextFetch";

    public static final String WELL_KNOWN_URLS = "wellKnownUrls";
    
    private SessionEvent mEvent;
    private String mEventsToFetch;
    
    /**
     * Set from outside through setCancelled. It makes onResponseComplete sign off in place of
     * dispatching.
     */
    private boolean mStartSessionCancelled = false;

    public StartSession(String eventsToFetch) {

        mEventsToFetch = eventsToFetch;
        
        super.doesNotRequireSessionOnline = true;
        
    }
    
    /**
     * Returns null for a null list and "" for an empty one. A null separator acts as "". Null
     * elements add nothing but keep their separators, e.g. ["a", null, "b"] with "," gives "a,,b".
     */
    private static String join(List<String>strings, String separator){
        String s = null;
        if(strings != null){
            if(separator == null){separator = EMPTY;}
            int noOfItems = strings.size();
            if(noOfItems <= 0){
                s = EMPTY;
            }else{
                StringBuilder buf = new StringBuilder(noOfItems * 16);
                for (int i = 0; i < noOfItems; i++) {
                    if (i > 0) {
                        buf.append(separator);
                    }
                    if (strings.get(i) != null) {
                        buf.append(strings.get(i));
                    }
                }
                s = buf.toString();
            }
        }
        return s;
    }

    private static String encode(String arg) throws UnsupportedEncodingException {
        return URLEncoder.encode(arg, "UTF-8");
    }

    @Override
    public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

        if(Globals.tracing()){
            Log.d("aim", "StartSession#run()...");
        }
        // The "starting" state is checked again when the reply is handled and dispatched, so a
        // state change in between suppresses the normal event.
        mSession.setSessionState("starting");
        
        StringBuilder queryString = new StringBuilder();
        queryString.append("a=").append(mSession.getAuthToken().geta());

        List<String> assertCapabilities = mSession.getAssertCapabilities();
        if (assertCapabilities != null) {
            queryString.append("&assertCaps=").append(encode(join(assertCapabilities,",")));
        }
        queryString.append("&clientName=").append(encode(Globals.sContext.getClientName()));
        queryString.append("&clientVersion=").append(encode(AIMUtils.getClientVersion(Globals.sContext)));

        String deviceId = DeviceIDUtil.getDeviceId(Globals.sContext.getApplicationContext());
        
        // Checked once so that deviceId and iPhoneBundleId are either both sent or both left out.
        boolean deviceIdValid = isDeviceIdValid(deviceId);
        if(deviceIdValid){
            queryString.append("&deviceId=").append(encode(deviceId));
        }
        
        queryString.append("&events=").append(encode(mEventsToFetch));
        
        queryString.append("&f=json");
        
        List<String> interestedCapabilities = mSession.getInterestedCapabilities();
        if(interestedCapabilities != null){
            queryString.append("&interestCaps=").append(encode(join(interestedCapabilities,",")));
        }
        
        if(deviceIdValid){
            queryString.append("&iPhoneBundleId=").append("com.android");
        }

        // Comparing on the literal means a null initial state just leaves the flag out.
        if ("invisible".equals(mSession.getInitialUserState())) {
            queryString.append("&invisible=").append("true");
        }

        queryString.append("&k=").append(Session.getDevID());

        // The language key is always sent, with an empty value when no language is set.
        queryString.append("&language=");
        if(!StringUtil.isNullOrEmpty(mSession.getLanguage())){
            queryString.append(mSession.getLanguage());    
        }

        queryString.append("&rawMsg=1");
        
        // serviceName is sent twice, once for each service.
        queryString.append("&serviceName=facebook");
        
        queryString.append("&serviceName=google");
        
        queryString.append("&sessionTimeout=").append(Globals.sSessionTimeout);
        
        queryString.append("&ts=").append(mSession.getAuthToken().getAdjustedTimeStamp());

        // Signs the GET request for this URL with the session key; the result is what follows "?"
        // in the request.
        String signedParams = signRequest("GET", START_SESSION_URL, queryString.toString(), mSession.getSessionKey());
        
        if(Globals.tracing()){
            // the signed parameters carry the auth token, so they are not logged
            Log.d("aim", "StartSession.executeGetRequest():");
        }
        
        return executeGetRequest(START_SESSION_URL + "?" + signedParams); 

    }

    @Override 
    public void processResponse(String response) throws IllegalStateException, NoSuchAlgorithmException, IOException, JSONException{
        
        super.processResponse(response);
        
        if(Globals.tracing()){
            Log.d("aim", "StartSession.processResponse():");
        }
        
        // If the state changed away from "starting" while the request ran, a "sessionEnding" event
        // is built whatever the status.
        if(!mSession.getSessionState().equals("starting")){
            
            mEvent = new SessionEvent("sessionEnding", mStatusCode, mStatusText, mStatusDetailCode);
            
        }else if(mStatusCode == 607){
            
            // Rate limiting and the auth failures below only change the state; mEvent stays null,
            // so nothing is dispatched.
            mSession.setSessionState("rateLimited");
            
        }else if(mStatusCode == 401 || mStatusCode == 440 || mStatusCode == 400 || mStatusCode == 462){
            
            mSession.setSessionState("authenticationFailed");

        }else{  
            
            // Any other error status is raised here, before the starting event is built.
            super.throwOnError();
            
            mEvent = new SessionEvent("sessionStarting", mStatusCode, mStatusText, mStatusDetailCode);
            
            if(mResponseObject != null){
                
                if(mStatusCode == 200){
                    
                    if(mResponseObject.has("data")){
                        
                        JSONObject dataNode = AIMUtils.convertJSONObject(mResponseObject.getJSONObject("data"));                     
                        
                        if(dataNode != null){

                            // The fetch URL gates every other field. getString for aimsid throws
                            // if that key is missing, while a missing timeToNextFetch becomes "".
                            if(dataNode.has(FETCH_BASE_URL)){
                                                                                        
                                 mEvent.setFetchBaseUrl(dataNode.getString(FETCH_BASE_URL));

                                 mEvent.setTimeToNextFetch(dataNode.optString(TIME_TO_NEXT_FETCH));

                                 mEvent.setAimSid(dataNode.getString(AIMSID));

                                 JSONObject myInfoObj = AIMUtils.convertJSONObject(dataNode.optJSONObject("myInfo"));
                                 // User info is optional and is set only when the object is
                                 // present.
                                 if(myInfoObj != null){
                                     mEvent.setMyInfo(myInfoObj);
                                     mEvent.setUser(new User(myInfoObj));    
                                 }

                                 if(dataNode.has(WELL_KNOWN_URLS)){
                                     JSONObject wellKnownUrls = AIMUtils.convertJSONObject(dataNode.getJSONObject(WELL_KNOWN_URLS));
                                     mEvent.setWellKnownUrls(wellKnownUrls);
                                 }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onError(Error e) {    
        super.onError(e);
        
        // Any transport error marks the session offline.
        mSession.setSessionState("offline");
    }
    
    
    public void setCancelled(boolean cancelled){
        mStartSessionCancelled = cancelled;
    }
    
    @Override
    public void onResponseComplete(boolean isAsyncTaskCancelled) {
        super.onResponseComplete(isAsyncTaskCancelled);
        
        if(Globals.tracing()){
            Log.d("aim", "StartSession.onResponseComplete started");
        }
        
        // A cancel request takes priority: the event is never dispatched, and a SignOff runs only
        // when both a session id and a key already exist.
        if (mStartSessionCancelled) {
            
            if (Globals.tracing()) {
                Log.d("aim", "mStartSessionCancelled was set, Trying to log off");
            }
            
            String sessionId = mSession.getSessionId();
            String sessionKey = mSession.getSessionKey();
            
            if (!StringUtil.isNullOrEmpty(sessionId) && !StringUtil.isNullOrEmpty(sessionKey)) {
                SignOff signOffTask = new SignOff(sessionId, sessionKey);
                if (Globals.tracing()) {
                    Log.d("aim", "Signing off user");
                }
                
                signOffTask.execute();
            }
        }
        
        else if (mError == null) {
            // The event is dispatched only if it was built, the task was not cancelled and the
            // session is still "starting".
            if (mEvent != null && !isAsyncTaskCancelled && mSession.getSessionState().equals("starting")) {
                 mEventManager.dispatchEvent(mEvent);
            }
        }
        if(Globals.tracing()){
            Log.d("aim", "StartSession.onResponseComplete exiting");
        }
    }

    /**
     * Valid means non-empty and not equal to the constant above.
     */
    private boolean isDeviceIdValid(String deviceId) {
        
        return !(StringUtil.isNullOrEmpty(deviceId) || deviceId.equals(ALL_DROID_2_UNIQUE_DEVICE_ID_ERROR));
    }
}
