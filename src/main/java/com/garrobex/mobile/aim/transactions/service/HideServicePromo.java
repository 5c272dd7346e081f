/*
 * Asks the server to hide the promo for one service in the current session, then announces the
 * change as a ServiceEvent. run sends the session id, the encoded service name and a fixed
 * hidePromo=1 through the setAttributes GET. processResponse runs throwOnError after the
 * superclass parse. onResponseComplete dispatches an event whenever no error was recorded and the
 * call was not cancelled.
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

/**
 * Transaction for hiding the promo of a service.
 */
public class HideServicePromo extends AsyncTransaction{

	private static final String SET_SERVICE_ATTRIBUTE_METHOD = "service/setAttributes";
	private static final String SET_SERVICE_ATTRIBUTE_URL = Session.getBaseApiUrl() + SET_SERVICE_ATTRIBUTE_METHOD;
	private String mServiceName;
	/**
	 * Built locally with hidePromo set to true; this same object is sent in the event, not values
	 * read back from the server.
	 */
	private ServiceAttributes mAttributes;

	/**
	 * Constructor for hide service promo
	 */
	public HideServicePromo(String serviceName) {
		mServiceName = serviceName;
		mAttributes = new ServiceAttributes();
		mAttributes.setHidePromo(true);
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
		String aimsid = mSession.getSessionId();
        String serviceName = URLEncoder.encode(mServiceName);
        
        StringBuilder requestURLParams = new StringBuilder();
        requestURLParams.append("aimsid=" + aimsid);
        requestURLParams.append("&f=json");
        requestURLParams.append("&serviceName=" + serviceName);
        // Always sends 1, so this transaction can only hide a promo, never show it again.
        requestURLParams.append("&hidePromo=" + "1");
        String requestURL = SET_SERVICE_ATTRIBUTE_URL + "?" + requestURLParams.toString();
                   
        return executeGetRequest(requestURL);
    }

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		// Runs after the superclass has processed the response, so it sees the parsed result.
		throwOnError();
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// Unlike the read transactions, no status code or data node is checked; success is judged
		// by mError and cancellation alone.
		if (mError == null && !cancelled) {
			ServiceEvent event = new ServiceEvent("attributesSetResult", null);
			event.setServiceName(mServiceName);
			event.setServiceAttributes(mAttributes);
			mEventManager.dispatchEvent(event);
		}
	}
}
