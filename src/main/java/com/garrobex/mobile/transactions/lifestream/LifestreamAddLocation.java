/*
 * Sends a location, meaning its coordinates plus any known place details, to the lifestream
 * service and raises the server's answer as an event. run always sends the session id, format,
 * request id, dev id, latitude and longitude, then appends each of nine text fields only when it
 * is non-null. When the base class has produced a response object, processResponse builds an
 * addLocationResult event holding the returned locationId with the status code, text and detail
 * code, tagged with mRequestId. onResponseComplete runs the base handling and dispatches that
 * event only when a response object exists and the call was not cancelled.
 */
package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.events.LifestreamLocationEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.AsyncTransaction;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command to add a new location to the Lifestream servers.
 */
public class LifestreamAddLocation extends AsyncTransaction
{	
	/**
	 * Built by processResponse and null until then; onResponseComplete checks it before
	 * dispatching.
	 */
	private LifestreamLocationEvent mLifestreamLocationEvent;
	private LifestreamLocation mLifestreamLocation;
	private static final String LIFESTREAM_ADD_LOCATION_METHOD = "addLocation";
	private static final String LIFESTREAM_ADD_LOCATION_URL    = Session.getBaseLifestreamApiUrl() + LIFESTREAM_ADD_LOCATION_METHOD;

	public LifestreamAddLocation(LifestreamLocation lifestreamLocation)
	{
		mLifestreamLocation = lifestreamLocation;
	}
	
	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		// The request id is sent with the request and also stored on the result event, so a
		// listener can match the reply to this request.
		requestURLParams.append("&r=" + mRequestId);
		requestURLParams.append("&k=" + Session.getDevID());
		requestURLParams.append("&lat=" + mLifestreamLocation.getLat());
		requestURLParams.append("&lon=" + mLifestreamLocation.getLon());

		/*
		 * The remaining location details are added only if available.
		 */

		String name = mLifestreamLocation.getName();
		// Only null skips a field; an empty name still adds "&name=" with no value.
		if (name != null) requestURLParams.append("&name=" + URLEncoder.encode(name));		

		String description = mLifestreamLocation.getDescription();
		if (description != null) requestURLParams.append("&description=" + URLEncoder.encode(description));				

		String category = mLifestreamLocation.getCategory();
		if (category != null) requestURLParams.append("&category=" + URLEncoder.encode(category));	

		String address = mLifestreamLocation.getAddress();		
		if (address != null) requestURLParams.append("&address=" + URLEncoder.encode(address));

		String city = mLifestreamLocation.getCity();
		if (city != null)requestURLParams.append("&city=" + URLEncoder.encode(city));

		String state = mLifestreamLocation.getState();
		if (state != null) requestURLParams.append("&state=" + URLEncoder.encode(state));

		String country = mLifestreamLocation.getCountry();
		if (country != null) requestURLParams.append("&country=" + URLEncoder.encode(country));

		String phone = mLifestreamLocation.getPhone();
		if (phone != null) requestURLParams.append("&phone=" + URLEncoder.encode(phone));

		String zip = mLifestreamLocation.getZip();		
		if (zip != null) requestURLParams.append("&zip=" + URLEncoder.encode(zip));

		//Construct the full command URL and execute.
		String request = LIFESTREAM_ADD_LOCATION_URL + "?" + requestURLParams;
		return executeGetRequest(request);		
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		
		if (mResponseObject != null)
		{
			JSONObject data = mResponseObject.optJSONObject("data");
			// If data is absent, locationId stays null; if data lacks the key, org.json optString
			// yields an empty string.
			String locationId = null;
			
			if (data != null)
			{
				locationId = data.optString("locationId");				
			}
			
			// The event is built even when the status code reports a failure, so listeners receive
			// the status fields either way.
			mLifestreamLocationEvent = new LifestreamLocationEvent("addLocationResult", locationId, mStatusCode, mStatusText, mStatusDetailCode);
			mLifestreamLocationEvent.setRequestId(mRequestId);	
		}
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		// Without a response object, neither the base completion handling nor the dispatch
		// happens.
		if (mResponseObject != null)
		{
			super.onResponseComplete(isCancelled);
			
			/*
			 * Raise the result, carrying the response status, as an event
			 * to the application bus unless the command was canceled.
			 */
			if (mLifestreamLocationEvent != null && !isCancelled)
			{
				mEventManager.dispatchEvent(mLifestreamLocationEvent);
			}
		}
	}

}
