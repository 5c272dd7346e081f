/*
 * Requests one page of a single user's Lifestream, identified by an id sent as the "t" parameter,
 * and publishes the returned "data" object as a LifestreamEvent. run encodes the user id, adds the
 * page index, the page size and an optional service filter, then issues a GET. processResponse
 * wraps the parsed "data" node in an event tagged with the request id. onResponseComplete
 * dispatches that event only when the call succeeded, was not cancelled, and the event was built.
 */
package com.garrobex.mobile.aim.transactions.lifestream;

import com.garrobex.mobile.aim.events.LifestreamEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetSingle extends AsyncTransaction {
	
	private static final String LIFESTREAM_GET_SINGLE_METHOD = "getSingle";
	private static final String LIFESTREAM_GET_SINGLE_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_SINGLE_METHOD;
	
	
	 /** Page size requested from the server. */
	static final int PAGE_SIZE = 50;
	
	public static final String UPDATES_FILTER_AIM = "service_name=aim";
	public static final String UPDATES_FILTER_FACEBOOK = "service_name=facebook";
	public static final String UPDATES_FILTER_INSTAGRAM = "service_name=instagram";
	/**
	 * Evaluates to "service_name=aim,facebook,instagram", combining the values of the three
	 * single-service filters.
	 */
	public static final String UPDATES_VIEW_ALL = "service_name=" + UPDATES_FILTER_AIM.split("=")[1]
			+ "," + UPDATES_FILTER_FACEBOOK.split("=")[1]
			+ "," + UPDATES_FILTER_INSTAGRAM.split("=")[1];
	
	private LifestreamEvent mLifestreamEvent;

	private String filterString;
	/**
	 * One-based and defaults to the first page; setPage must be called before run to change it.
	 */
	private int page = 1;
	/**
	 * Required: URLEncoder.encode throws NullPointerException on a null id when run builds the
	 * URL.
	 */
	private String aimId;
	

	public LifestreamGetSingle(String aimId) {
		this.aimId = aimId;
	}
	
	
	public LifestreamGetSingle(String aimId, String aFilterString) {
		this.aimId = aimId;
		filterString = aFilterString;
	}
	
	public void setPage(int aPage) {
		page = aPage;
	}
	
	
    @Override

	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {
        StringBuilder requestURLParams = new StringBuilder();
        String sessionIdParam = "aimsid=" + mSession.getSessionId();
        requestURLParams.append(sessionIdParam);
        requestURLParams.append("&f=json");
        // Encoded as UTF-8, so an id such as "a b" is sent as "t=a+b".
        requestURLParams.append("&t=" + URLEncoder.encode(aimId, "UTF-8"));
        requestURLParams.append("&pageIndex=" + page);
        requestURLParams.append("&pageSize=" + PAGE_SIZE);
        requestURLParams.append("&r=1");
        requestURLParams.append("&sortLinks=false");
        
        // Without a filter, the filterType parameter is left out entirely, not sent empty.
        if (filterString != null) {
	        requestURLParams.append("&filterType=");
	        requestURLParams.append(URLEncoder.encode(filterString));
        }
        
        String requestURL =  LIFESTREAM_GET_SINGLE_URL + "?" + requestURLParams.toString();
       
        return executeGetRequest(requestURL); 
    }

    
    @Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		
		if (mResponseObject != null) {
			// A missing "data" key raises JSONException here, leaving the event null so nothing is
			// dispatched.
			JSONObject data = mResponseObject.getJSONObject("data");

            mLifestreamEvent = new LifestreamEvent("getSingleLifestreamResult", data);
	        mLifestreamEvent.setRequestId(mRequestId);
		}
    }


	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// Dispatches only when processResponse produced an event during this same transaction.
		if (mError == null  && !cancelled && mEventManager != null && mLifestreamEvent != null) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}	
}
