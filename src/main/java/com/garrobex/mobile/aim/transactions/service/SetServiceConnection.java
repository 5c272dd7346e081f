/*
 * Turns the connection to a named service on or off for the current session. run() sends the
 * session id, the dev id, the service name and a 1/0 connected flag. processResponse parses the
 * reply and calls throwOnError. When there is no error and no cancel, a "connectionSetting"
 * ServiceEvent is dispatched.
 */
package com.garrobex.mobile.aim.transactions.service;

import com.garrobex.mobile.aim.events.ServiceEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class SetServiceConnection extends AsyncTransaction {

    private static final String SET_SERVICE_CONNECTION_METHOD = "service/setConnection";
    private static final String SET_SERVICE_CONNECTION_URL = Session.getBaseApiUrl() + SET_SERVICE_CONNECTION_METHOD;
    
    private String mServiceName;
    private boolean mConnectionEnabled;
    
    public SetServiceConnection(String serviceName, boolean connectionEnabled) {
        mServiceName = serviceName;
        mConnectionEnabled = connectionEnabled;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
        StringBuilder requestURLParams = new StringBuilder();

        requestURLParams.append("aimsid=");
        requestURLParams.append(mSession.getSessionId());
        requestURLParams.append("&f=json");
        // Unlike SetServiceAttributes, this request sends the dev id as k in addition to the
        // aimsid.
        requestURLParams.append("&k=").append(Session.getDevID());

        requestURLParams.append("&serviceName=");
        requestURLParams.append(URLEncoder.encode(mServiceName));

        requestURLParams.append("&connected=");
        // true is sent as connected=1 and false as connected=0.
        requestURLParams.append(mConnectionEnabled ? "1" : "0");

        return executeGetRequest(SET_SERVICE_CONNECTION_URL + "?" + requestURLParams.toString());
    }

    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
        super.processResponse(response);

        throwOnError();
    }

    @Override
    public void onResponseComplete(boolean isCancelled) {
        super.onResponseComplete(isCancelled);

        if(mError == null && (!isCancelled)) {

            // The event reports the requested state, copied from the constructor argument rather
            // than read from the reply.
            ServiceEvent e = new ServiceEvent("connectionSetting", null);

            e.setServiceName(mServiceName);
            e.setConnectionEnabled(mConnectionEnabled);

            mEventManager.dispatchEvent(e);
        }
    }

}
