/*
 * Writes the hidePromo and autoLogin flags of one named service to service/setAttributes and, on
 * success, broadcasts them. The caller hands in a ServiceAttributes object, and run turns its two
 * flags into 1 or 0 query values. processResponse runs the base parsing and then throwOnError.
 * onResponseComplete dispatches an "attributesSetResult" event when mError is null and the call
 * was not cancelled.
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

public class SetServiceAttributes extends AsyncTransaction
{
    private static final String SET_SERVICE_ATTRIBUTE_METHOD = "service/setAttributes";
    private static final String SET_SERVICE_ATTRIBUTE_URL    = Session
                                                                     .getBaseApiUrl()
                                                                     + SET_SERVICE_ATTRIBUTE_METHOD;

    private String              mServiceName;
    private ServiceAttributes   mAttributes;

    public SetServiceAttributes(String serviceName, ServiceAttributes attribs)
    {
        mServiceName = serviceName;
        // Only the reference is kept, so attribs must be non-null before run. The event later
        // carries this same object, so changes the caller makes to it in the meantime show up
        // there.
        mAttributes = attribs;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
    {
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=");
        requestURLParams.append(mSession.getSessionId());
        requestURLParams.append("&f=json");
        requestURLParams.append("&serviceName=");
        requestURLParams.append(URLEncoder.encode(mServiceName));
        requestURLParams.append("&hidePromo=");
        // For example, hidePromo true and autoLogin false give "...&hidePromo=1&autoLogin=0"; the
        // hidePromoTimestamp flag is not sent.
        requestURLParams.append(mAttributes.isHidePromo() ? "1" : "0");
        requestURLParams.append("&autoLogin=");
        requestURLParams.append(mAttributes.isAutoLogin() ? "1" : "0");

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

        // Success rests on mError and the cancelled flag alone; no status code is compared here.
        if (mError == null && !cancelled)
        {
            ServiceEvent result = new ServiceEvent("attributesSetResult", null);
            result.setServiceName(mServiceName);
            result.setServiceAttributes(mAttributes);
            mEventManager.dispatchEvent(result);
        }
    }
}
