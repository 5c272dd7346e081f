/*
 * Fetches the stored attributes of one named service and broadcasts them as a ServiceEvent. run
 * builds a GET query from the session id and the URL-encoded service name and returns the raw
 * response. processResponse passes the buffer straight to the base class. onResponseComplete then
 * reads the inherited mError, mStatusCode and mResponseObject, and dispatches an
 * "attributesGetResult" event through mEventManager only for an uncancelled, error-free 200 reply
 * that holds a "data" key.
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
import org.json.JSONObject;

public class GetServiceAttributes extends AsyncTransaction
{
    private static final String GET_SERVICE_ATTRIBUTE_METHOD = "service/getAttributes";
    /**
     * Built once when the class is initialized, so the base API URL must already be available
     * then; a later change to it is not seen here.
     */
    private static final String GET_SERVICE_ATTRIBUTE_URL    = Session
                                                                     .getBaseApiUrl()
                                                                     + GET_SERVICE_ATTRIBUTE_METHOD;

    private String              mServiceName;

    public GetServiceAttributes(String serviceName)
    {
        mServiceName = serviceName;
    }

    @Override
    public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException
    {
        String sessionId = mSession.getSessionId();
        // The single-argument URLEncoder.encode uses the platform default charset; for example "my
        // service" becomes "my+service".
        String encodedServiceName = URLEncoder.encode(mServiceName);

        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + sessionId + "&f=json");
        requestURLParams.append("&serviceName=" + encodedServiceName);
        String uri = GET_SERVICE_ATTRIBUTE_URL + "?" + requestURLParams.toString();

        StringBuffer response = HttpRequest.sendGetRequest(uri);
        return response;
    }

    @Override
    public void processResponse(StringBuffer buffer) throws IllegalStateException, IOException,
        NoSuchAlgorithmException, JSONException
    {
        // There is no throwOnError call here, unlike the set transactions; failures are filtered
        // out in onResponseComplete instead.
        super.processResponse(buffer);
    }

    @Override
    public void onResponseComplete(boolean cancelled)
    {
        super.onResponseComplete(cancelled);

        // A cancelled call, a recorded error, an unparsed body or any status other than 200 ends
        // with no event, so listeners hear nothing on failure.
        if (mError == null && !cancelled && mResponseObject != null && mStatusCode == 200)
        {
            if (mResponseObject.has("data"))
            {
                JSONObject data = null;
                try
                {
                    // getJSONObject throws if "data" is not an object; the catch below only prints
                    // it, and no event is dispatched.
                    data = mResponseObject.getJSONObject("data");
                    ServiceEvent result = new ServiceEvent("attributesGetResult", null);
                    result.setServiceName(mServiceName);
                    ServiceAttributes serviceAttributes = new ServiceAttributes();
                    if (data.has("hidePromo"))
                    {
                        // A missing key leaves that flag as the new ServiceAttributes holds it. A
                        // present key counts as true only when its value is 1, so 0 or 2 give
                        // false.
                        int n = data.optInt("hidePromo", 0);
                        serviceAttributes.setHidePromo(n == 1);
                    }
                    if (data.has("autoLogin"))
                    {
                        int n = data.optInt("autoLogin", 0);
                        serviceAttributes.setAutoLogin(n == 1);
                    }
                    if (data.has("hidePromoTimestamp"))
                    {
                        int n = data.optInt("hidePromoTimestamp", 0);
                        // hidePromoTimestamp is read as an int and reduced to a boolean in the
                        // same way as the two flags above.
                        serviceAttributes.setHidePromoTimestamp(n == 1);
                    }
                    result.setServiceAttributes(serviceAttributes);
                    mEventManager.dispatchEvent(result);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }
}
