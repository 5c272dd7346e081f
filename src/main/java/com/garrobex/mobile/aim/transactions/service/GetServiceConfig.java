/*
 * Fetches a service's configuration with the developer key rather than a session and publishes it
 * as a ServiceConfigEvent. run sends the key, the encoded service name and the two add flags in a
 * GET. onResponseComplete acts only on an error-free, uncancelled, HTTP 200 response with a "data"
 * node. It copies the app key, host, proxy URL, permissions and the photo upload limits into the
 * event, then dispatches it.
 */
package com.garrobex.mobile.aim.transactions.service;

import com.garrobex.mobile.aim.events.ServiceConfigEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transaction for fetching the Service Configuration Attributes.
 */
public class GetServiceConfig extends AsyncTransaction {

	private static final String GET_SERVICE_CONFIG_METHOD = "getServiceConfig";
	private static final String GET_SERVICE_CONFIG_URL = Session.getBaseLifestreamApiUrl() + GET_SERVICE_CONFIG_METHOD;
	private String mServiceName;
	/**
	 * Sent as the literal "true" or "false" in the addChat parameter.
	 */
	private boolean mAddChat;
	private boolean mAddLifestream;

	/**
	 * Constructor for fetching the Service Configuration Attributes
	 */
	public GetServiceConfig(String serviceName, boolean addChat, boolean addLifestream) {
		mServiceName = serviceName;
		mAddChat = addChat;
		mAddLifestream = addLifestream;
		// Set in the constructor so it is in place before the transaction runs; this lets the
		// request proceed without an online session.
		doesNotRequireSessionOnline = true; // request can run without an online session
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {
		
        StringBuilder requestURLParams = new StringBuilder();
        // Identifies the caller by developer key instead of an aimsid, matching the session-free
        // flag set in the constructor.
        requestURLParams.append("&k=" + Session.getDevID());
        requestURLParams.append("&f=json");
        requestURLParams.append("&serviceName=" + URLEncoder.encode(mServiceName));
        requestURLParams.append("&addChat=" + (mAddChat ? "true" : "false"));
        requestURLParams.append("&addLifestream=" + (mAddLifestream ? "true" : "false"));
        // For serviceName "x", addChat true and addLifestream false, this yields
        // getServiceConfig?&k=<key>&f=json&serviceName=x&addChat=true&addLifestream=false.
        String requestURL = GET_SERVICE_CONFIG_URL + "?" + requestURLParams.toString();
        
        return executeGetRequest(requestURL);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// Any status other than 200 is ignored and no event is sent.
		if (mError == null && !cancelled
			 && mResponseObject != null && mStatusCode == 200 ) {
			if (mResponseObject.has("data")) {
				try {
					JSONObject dataNode = mResponseObject.getJSONObject("data");

					ServiceConfigEvent event = new ServiceConfigEvent("configGetResult", null);

					event.setServiceName(mServiceName);
					
					// optString yields an empty string when a key is absent, so the event fields
					// are never null from this path.
					event.setAppKey(dataNode.optString("appKey"));
					event.setAppKeyHost(dataNode.optString("appKeyHost"));
					event.setProxyUrl(dataNode.optString("proxyUrl"));
					event.setPermissions(dataNode.optString("permissions"));
					// Missing or non-numeric limits fall back to 0, so consumers must treat 0 as
					// meaning no value was given.
					event.setPhotoUploadMaxBytes(dataNode.optInt("photoUploadMaxBytes", 0));
					event.setPhotoUploadLifestreamMaxDim(dataNode.optInt("photoUploadLifestreamMaxDim", 0));
					event.setPhotoUploadAlbumMaxDim(dataNode.optInt("photoUploadAlbumMaxDim", 0));

					mEventManager.dispatchEvent(event);
				} catch (JSONException e) {
					// Only getJSONObject can throw here; a failure is printed and no event is
					// dispatched.
					e.printStackTrace();
				}
			}
		}
	}
}
