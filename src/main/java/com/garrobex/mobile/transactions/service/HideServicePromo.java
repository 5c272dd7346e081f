/*
 * Asks the server to hide the promo for one named service, sending only hidePromo=1 to
 * service/setAttributes. The constructor prepares a ServiceAttributes with just hidePromo set, and
 * run sends the GET request. processResponse calls throwOnError after the base parsing.
 * onResponseComplete dispatches an "attributesSetResult" event carrying the prepared object when
 * no error was recorded and the call was not cancelled.
 */
package com.garrobex.mobile.transactions.service;

import com.garrobex.mobile.data.ServiceAttributes;
import com.garrobex.mobile.events.ServiceEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;

public class HideServicePromo extends AsyncTransaction
{
    private static final String SET_SERVICE_ATTRIBUTE_METHOD = "service/setAttributes";
    private static final String SET_SERVICE_ATTRIBUTE_URL    = Session
                                                                     .getBaseApiUrl()
                                                                     + SET_SERVICE_ATTRIBUTE_METHOD;

    private String              mServiceName;
    private ServiceAttributes   mAttributes;

    public HideServicePromo(String serviceName)
    {
        mServiceName = serviceName;
        // Built up front so the event can report what was sent; fields other than hidePromo stay
        // as a new ServiceAttributes holds them, since only hidePromo goes on the wire.
        mAttributes = new ServiceAttributes();
        mAttributes.setHidePromo(true);
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
    {
        String sessionId = mSession.getSessionId();
        String encodedServiceName = URLEncoder.encode(mServiceName);

        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + sessionId + "&f=json");
        requestURLParams.append("&serviceName=" + encodedServiceName);
        // autoLogin is not sent, so this request touches only hidePromo.
        requestURLParams.append("&hidePromo=1");

        String uri = SET_SERVICE_ATTRIBUTE_URL + "?" + requestURLParams.toString();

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

        // Only mError and the cancelled flag are checked here, not the status code.
        if (mError == null && !cancelled)
        {
            // This is the same event type as SetServiceAttributes, so listeners cannot tell the
            // two apart by type alone.
            ServiceEvent result = new ServiceEvent("attributesSetResult", null);
            result.setServiceName(mServiceName);
            result.setServiceAttributes(mAttributes);
            mEventManager.dispatchEvent(result);
        }
    }
}
