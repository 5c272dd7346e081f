/*
 * Reads a service's attributes for the current session and publishes them as a ServiceEvent with a
 * ServiceAttributes object. run sends the session id and URL-encoded service name in a GET.
 * processResponse adds nothing beyond the superclass. All interpretation happens in
 * onResponseComplete, which acts only on an error-free, uncancelled, HTTP 200 response containing
 * "data". Each flag found there is mapped to a boolean before the event is dispatched.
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
import org.json.JSONObject;

public class GetServiceAttributes extends AsyncTransaction{

	private static final String GET_SERVICE_ATTRIBUTE_METHOD = "service/getAttributes";
	private static final String GET_SERVICE_ATTRIBUTE_URL = Session.getBaseApiUrl() + GET_SERVICE_ATTRIBUTE_METHOD;
	private String mServiceName;

	public GetServiceAttributes(String serviceName) {
		mServiceName = serviceName;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
		String aimsid = mSession.getSessionId();
        // Encoded so that a name like "my service" is sent as "my+service".
        String serviceName = URLEncoder.encode(mServiceName);

        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + aimsid);
        requestURLParams.append("&f=json");
        requestURLParams.append("&serviceName=" + serviceName);
        // Yields service/getAttributes?aimsid=<session>&f=json&serviceName=<encoded name>.
        String requestURL = GET_SERVICE_ATTRIBUTE_URL + "?" + requestURLParams.toString();
        return executeGetRequest(requestURL);
    }

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// Requires status 200 as well as a parsed response, so any other status produces no event.
		if (mError == null && !cancelled
			 && mResponseObject != null && mStatusCode == 200 ) {
			// A response without "data" is ignored silently and no event is sent.
			if (mResponseObject.has("data")) {
				try {
					JSONObject dataNode = mResponseObject.getJSONObject("data");

					// The event's second argument is null; the result travels through the service
					// name and attributes set below.
					ServiceEvent event = new ServiceEvent("attributesGetResult", null);

					event.setServiceName(mServiceName);

					ServiceAttributes serviceAttributes = new ServiceAttributes();

					// Keys are copied only when present, and only the value 1 means true. For
					// example, {"hidePromo":1,"autoLogin":0} sets hidePromo true, sets autoLogin
					// false, and never touches hidePromoTimestamp.
					if (dataNode.has("hidePromo")) {
						int hidePromo = dataNode.optInt("hidePromo", 0);
						serviceAttributes.setHidePromo(hidePromo == 1);
					}

					if (dataNode.has("autoLogin")) {
						int autoLogin = dataNode.optInt("autoLogin", 0);
						serviceAttributes.setAutoLogin(autoLogin == 1);
					}
					
					if (dataNode.has("hidePromoTimestamp")) {
						// Read as an int, so only a value of exactly 1 becomes true; any other
						// number, including a real timestamp, becomes false.
						int hidePromoTimestamp = dataNode.optInt("hidePromoTimestamp", 0);
						serviceAttributes.setHidePromoTimestamp(hidePromoTimestamp == 1);
					}

					event.setServiceAttributes(serviceAttributes);

					mEventManager.dispatchEvent(event);
				} catch (JSONException e) {
					// A parse failure is only printed, and nothing is dispatched.
					e.printStackTrace();
				}
			}
		}
	}
}
