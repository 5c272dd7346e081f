/*
 * Turns the connection to one named service on or off through service/setConnection and reports
 * the chosen state. run adds the device id from Session.getDevID as the k parameter and the flag
 * as connected=1 or 0. processResponse calls throwOnError after the base parsing.
 * onResponseComplete dispatches a "connectionSetting" event with the service name and flag when no
 * error was recorded and the call was not cancelled.
 */
package com.garrobex.mobile.transactions.service;

import com.garrobex.mobile.events.ServiceEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class SetServiceConnection extends AsyncTransaction
{
    private static final String SET_SERVICE_CONNECTION_METHOD = "service/setConnection";
    private static final String SET_SERVICE_CONNECTION_URL    = Session
                                                                      .getBaseApiUrl()
                                                                      + SET_SERVICE_CONNECTION_METHOD;

    private String              mServiceName;
    /**
     * This is the requested state, not one read back from the server; the event reports the value
     * as it was sent.
     */
    private boolean             mConnectionEnabled;

    public SetServiceConnection(String serviceName, boolean connected)
    {
        mServiceName = serviceName;
        mConnectionEnabled = connected;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
    {
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=");
        requestURLParams.append(mSession.getSessionId());
        requestURLParams.append("&f=json");
        requestURLParams.append("&k=");
        // Unlike the attribute transactions, this request also carries the device id.
        requestURLParams.append(Session.getDevID());
        requestURLParams.append("&serviceName=");
        // For example, new SetServiceConnection("my svc", true) yields
        // "...&serviceName=my+svc&connected=1"; the session id and device id are appended without
        // encoding.
        requestURLParams.append(URLEncoder.encode(mServiceName));
        requestURLParams.append("&connected=");
        requestURLParams.append(mConnectionEnabled ? "1" : "0");

        String uri = SET_SERVICE_CONNECTION_URL + "?" + requestURLParams.toString();

        StringBuffer response = HttpRequest.sendGetRequest(uri);
        return response;
    }

    @Override
    public void processResponse(StringBuffer buffer) throws IllegalStateException, IOException,
        NoSuchAlgorithmException, JSONException
    {
        super.processResponse(buffer);
        throwOnError();
    }

    @Override
    public void onResponseComplete(boolean cancelled)
    {
        super.onResponseComplete(cancelled);

        // No status code check is made, unlike GetServiceAttributes.
        if (mError == null && !cancelled)
        {
            ServiceEvent result = new ServiceEvent("connectionSetting", null);
            result.setServiceName(mServiceName);
            result.setConnectionEnabled(mConnectionEnabled);
            mEventManager.dispatchEvent(result);
        }
    }
}
