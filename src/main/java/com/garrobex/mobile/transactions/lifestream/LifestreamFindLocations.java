package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.events.LifestreamFindLocationsEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Performs a request to obtain surrounding locations based on latitude/longitude.
 */
public class LifestreamFindLocations extends AsyncTransaction
{

	private double mLat,mLon;
	private String mFilter;
	
	/**
	 * Marks an optional parameter as not set, so it is left out of the request. This means -1
	 * itself can never be sent as a value.
	 */
	public static final int UNDEFINED = -1;
	
	private int mMaxMatches = UNDEFINED;
	/**
	 * The constructors set only mStartOffset. The other four fields keep UNDEFINED and are always
	 * left out.
	 */
	private int mStartOffset = UNDEFINED;
	private int mReverseGeoWidth = UNDEFINED;
	private int mReverseGeoHeight = UNDEFINED;
	private int mReverseGeoZoom = UNDEFINED;

	LifestreamFindLocationsEvent mLifestreamFindLocationsEvent;
	
	private static final String LIFESTREAM_FIND_LOCATIONS_METHOD = "findLocations";
	private static final String LIFESTREAM_FIND_LOCATIONS_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_FIND_LOCATIONS_METHOD;
	
	/**
	 * Constructs a new find locations command by passing a filter, 
	 * a latitude and longitude and a start offset.
	 * @param filter Used to refine the response; omitted from the request if null or empty.
	 * @param lat The latitude of the search zone.
	 * @param lon The longitude of the search zone.
	 * @param startOffset The offset of the first result to return.
	 */
	public LifestreamFindLocations(String filter, double lat, double lon, int startOffset)
	{	
		mFilter = filter;
		mLat = lat;
		mLon = lon;
		mStartOffset = startOffset;
	}

	/**
	 * Creates new find locations command with no filter.	
	 * @param lat The latitude of the search zone.
	 * @param lon The longitude of the search zone.
	 */
	public LifestreamFindLocations(double lat, double lon)
	{
		// The convenience constructors default the offset to 0, so "&startOffset=0" is still sent
		// rather than omitted.
		this(null,lat,lon,0);		
	}

	/**
	 * Creates new find locations command with the given filter.	
	 * @param filter Used to refine the response; omitted from the request if null or empty.
	 * @param lat The latitude of the search zone.
	 * @param lon The longitude of the search zone.
	 */
	public LifestreamFindLocations(String filter, double lat, double lon)
	{
		this(filter,lat,lon,0);		
	}

	/**
	 * Creates new find locations command with no filter.	
	 * @param lat The latitude of the search zone.
	 * @param lon The longitude of the search zone.
	 * @param startOffset The offset of the first result to return.
	 */
	public LifestreamFindLocations(double lat, double lon, int startOffset)
	{
		this(null,lat,lon,startOffset);		
	}
	
	@Override
	public String run() throws NoSuchAlgorithmException,
			MalformedURLException, IOException 
	{
		StringBuilder requestURLParams = new StringBuilder();
		
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&k=" + Session.getDevID());
		// Coordinates use Double's string form; for example, 40.5 becomes "lat=40.5".
		requestURLParams.append("&lat=" + mLat);
		requestURLParams.append("&lon=" + mLon);
		
		// The filter is UTF-8 encoded. A null filter and an empty filter both leave the parameter
		// out.
		if (!StringUtil.isNullOrEmpty(mFilter)) requestURLParams.append("&filter=" + URLEncoder.encode(mFilter, "UTF-8"));		
		if (mMaxMatches != UNDEFINED) requestURLParams.append("&maxMatches=" + mMaxMatches);
		if (mStartOffset != UNDEFINED) requestURLParams.append("&startOffset=" + mStartOffset);
		if (mReverseGeoWidth != UNDEFINED) requestURLParams.append("&reverseGeoWidth=" + mReverseGeoWidth);
		if (mReverseGeoHeight != UNDEFINED) requestURLParams.append("&reverseGeoHeight=" + mReverseGeoHeight);
		if (mReverseGeoZoom != UNDEFINED) requestURLParams.append("&reverseGeoZoom=" + mReverseGeoZoom);
		
		// Now construct the command URL to execute through HTTP Request use.
		String request = LIFESTREAM_FIND_LOCATIONS_URL + "?" + requestURLParams;
		return executeGetRequest(request);
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		
			// Any status other than 200 becomes an error event carrying the status text instead of
			// data.
			if (mStatusCode != 200)
			{
				mLifestreamFindLocationsEvent = new LifestreamFindLocationsEvent(new Error(mStatusText));
				
			}
			else
			{			
				// getJSONObject throws when "data" is missing. A 200 response without data
				// therefore fails here rather than producing an empty result.
				JSONObject data = mResponseObject.getJSONObject("data");
				mLifestreamFindLocationsEvent = new LifestreamFindLocationsEvent(data);
			}
			
			// The request id is set on both branches, so listeners can match either kind of reply
			// to this request.
			mLifestreamFindLocationsEvent.setRequestId(mRequestId);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		
		/*
		 * Raise the result, or an error event if none was built,
		 * to the application bus unless the command was canceled.
		 */
		if (!isCancelled)
		{			
			// When no event was built but an error was recorded, an error event is made here.
			// Listeners then still get a reply tagged with the request id.
			if (mLifestreamFindLocationsEvent == null && mError != null)
			{
				mLifestreamFindLocationsEvent = new LifestreamFindLocationsEvent(mError);
				mLifestreamFindLocationsEvent.setRequestId(mRequestId);
			}
			
			if (mLifestreamFindLocationsEvent != null) mEventManager.dispatchEvent(mLifestreamFindLocationsEvent);
		}
	}
}
