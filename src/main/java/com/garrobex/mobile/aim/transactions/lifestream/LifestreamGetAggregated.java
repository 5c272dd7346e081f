/*
 * Requests one page of the aggregated Lifestream feed and publishes the returned "data" object as
 * a LifestreamEvent. run assembles a fixed set of query flags plus the page index, the page size
 * and an optional service filter, then issues a GET. processResponse turns the parsed "data" node
 * into an event carrying the request id. onResponseComplete dispatches it only on a clean,
 * uncancelled completion where processResponse built it. setPage must be called before run for its
 * value to reach the URL.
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

public class LifestreamGetAggregated extends AsyncTransaction {
	
	private static final String LIFESTREAM_GET_AGGREGATED_METHOD = "getAggregated";
	private static final String LIFESTREAM_GET_AGGREGATED_URL = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_AGGREGATED_METHOD;
	
	static final int MAX_ITEMS_PER_MEMBER = 50;
	static final int MAX_COMMENTS = 2;
	static final int MAX_MEDIA_ITEMS = 100;
	static final int MAX_LIKES = 50;
	
	 /** Page size requested from the server. */
	static final int PAGE_SIZE = MAX_ITEMS_PER_MEMBER;
	
	public static final String UPDATES_FILTER_AIM = "service_name=aim";
	public static final String UPDATES_FILTER_FACEBOOK = "service_name=facebook";
	public static final String UPDATES_FILTER_INSTAGRAM = "service_name=instagram";
	/**
	 * Built by taking the part after "=" from each single-service filter, giving
	 * "service_name=aim,facebook,instagram".
	 */
	public static final String UPDATES_VIEW_ALL = "service_name=" + UPDATES_FILTER_AIM.split("=")[1]
			+ "," + UPDATES_FILTER_FACEBOOK.split("=")[1]
			+ "," + UPDATES_FILTER_INSTAGRAM.split("=")[1];
	
	private LifestreamEvent mLifestreamEvent;

	/**
	 * Null means no filterType parameter is sent, as with the default constructor.
	 */
	private String filterString;
	/**
	 * One-based and defaults to the first page; it is sent unchanged, with no range check.
	 */
	private int page = 1;
	
	
	/**
	 * Default Constructor
	 */
	public LifestreamGetAggregated() {
	}


	public LifestreamGetAggregated(String aFilterString) {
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
        requestURLParams.append("&bl=true");
        requestURLParams.append("&dedupLinks=false");
        requestURLParams.append("&f=json");
        requestURLParams.append("&includeComments=true");
        requestURLParams.append("&includeNotificationCount=false");
        requestURLParams.append("&includeSelf=true");
        // With setPage(3) this appends "&pageIndex=3", and the next parameter adds "&pageSize=50".
        requestURLParams.append("&pageIndex=" + page);
        requestURLParams.append("&pageSize=" + PAGE_SIZE);
        requestURLParams.append("&r=1");
        requestURLParams.append("&sortLinks=false");
        
        if (filterString != null) {
	        requestURLParams.append("&filterType=");
	        // The whole filter is encoded, so "service_name=aim" is sent as "service_name%3Daim"
	        // and UPDATES_VIEW_ALL as "service_name%3Daim%2Cfacebook%2Cinstagram".
	        requestURLParams.append(URLEncoder.encode(filterString));
        }
        
        String requestURL =  LIFESTREAM_GET_AGGREGATED_URL + "?" + requestURLParams.toString();
       
        return executeGetRequest(requestURL); 
    }

    
    @Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		
		if (mResponseObject != null) {
			// getJSONObject throws JSONException when "data" is missing, so no event is built and
			// nothing is dispatched later.
			JSONObject data = mResponseObject.getJSONObject("data");

            mLifestreamEvent = new LifestreamEvent("getAggregatedResult", data);
	        mLifestreamEvent.setRequestId(mRequestId);
		}
    }

    
	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// Every guard must pass, since the event exists only if processResponse succeeded.
		if (mError == null  && !cancelled && mEventManager != null && mLifestreamEvent != null) {
			mEventManager.dispatchEvent(mLifestreamEvent);
		}
	}
}
