/*
 * Saves two per-service flags, hidePromo and autoLogin, on the server for the current session.
 * Afterwards it broadcasts a ServiceEvent so other parts of the app can react. run() sends the
 * service name and both flags with the session id as a GET request. processResponse parses the
 * reply and calls throwOnError. onResponseComplete dispatches an "attributesSetResult" event only
 * if no error was recorded and the request was not cancelled.
 */
package com.garrobex.mobile.aim.transactions.service;

import com.garrobex.mobile.aim.data.ServiceAttributes;
import com.garrobex.mobile.aim.events.ServiceEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class SetServiceAttributes extends AsyncTransaction {
    
    private static final String SET_SERVICE_ATTRIBUTE_METHOD = "service/setAttributes";
    /**
     * Computed once when the class is loaded from Session's base API URL.
     */
    private static final String SET_SERVICE_ATTRIBUTE_URL = Session.getBaseApiUrl() + SET_SERVICE_ATTRIBUTE_METHOD;
    
    private String mServiceName;
    private ServiceAttributes mAttributes;

    /**
     * @param serviceName
     * @param attributes the hidePromo and autoLogin values to send for the service
     */
    public SetServiceAttributes(String serviceName,
                                ServiceAttributes attributes) {
        mServiceName = serviceName;
        mAttributes = attributes;
    }

    @Override
    public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {

        StringBuilder requestURLParams = new StringBuilder();

        requestURLParams.append("aimsid=");
        // Identifies the request by the session id from the inherited mSession, not by the dev id.
        requestURLParams.append(mSession.getSessionId());
        requestURLParams.append("&f=json");
        
        requestURLParams.append("&serviceName=");
        requestURLParams.append(URLEncoder.encode(mServiceName));

        requestURLParams.append("&hidePromo=");
        // Flags are sent as 1/0. With hidePromo true and autoLogin false the query ends
        // "&hidePromo=1&autoLogin=0".
        requestURLParams.append(mAttributes.isHidePromo() ? "1" : "0");

        requestURLParams.append("&autoLogin=");
        requestURLParams.append(mAttributes.isAutoLogin() ? "1" : "0");

        return executeGetRequest(SET_SERVICE_ATTRIBUTE_URL + "?" + requestURLParams.toString());

    }

    /**
     * processResponse
     *
     * @param response JSON data returned from the server
     * @throws JSONException
     * @throws NoSuchAlgorithmException
     * @throws IOException
     * @throws IllegalStateException
     */
    @Override
    public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
        super.processResponse(response);
        // onResponseComplete checks only mError and the cancel flag, not the status code. A
        // server-side failure must therefore show up through this step or the base parsing, or the
        // event will still be sent.
        throwOnError();
    }

    @Override
    public void onResponseComplete(boolean isCancelled) {
        super.onResponseComplete(isCancelled);

        // The event carries the name and the same attributes object that was sent, not values read
        // back from the reply.
        if(mError == null && (!isCancelled)) {

            ServiceEvent e = new ServiceEvent("attributesSetResult", null);

            e.setServiceName(mServiceName);
            e.setServiceAttributes(mAttributes);

            mEventManager.dispatchEvent(e);
        }
    }
}
