/*
 * Turns a latitude and longitude into a short map link. run calls the link generator with the
 * coordinates, and processResponse parses the body and keeps links.main_short. onResponseComplete
 * tells the listener exactly one outcome: failed, cancelled, or succeeded with the short URL.
 */
package com.garrobex.mobile.aim.transactions;

import android.util.Log;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class MapquestURLShortener extends AsyncTransaction
{

	private double									mLatitude, mLongitude;
	private MapquestURLShortenerListener	mListener;
	/**
	 * Stays null when there is no response or no links object. It is an empty string when links
	 * lacks main_short, because optString then returns "".
	 */
	private String									mShortUrl;

	public interface MapquestURLShortenerListener
	{
		public void onSucceeded(String shortUrl);

		public void onFailed();

		public void onCancelled();
	}

	public MapquestURLShortener(double latitude, double longitude, MapquestURLShortenerListener listener)
	{
		super();

		mLatitude = latitude;
		mLongitude = longitude;
		mListener = listener;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		// The coordinates are concatenated as Java double strings. For example, 40.5 and -74.25
		// give q=40.5,-74.25.
		return executeGetRequest("http://www.mapquest.com/_svc/linkgenerator?q=" + mLatitude + "," + mLongitude
				+ "&icid=mobileaim&withshort=yes");
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		// The base processResponse is not called here. The body is parsed directly into
		// mResponseObject, and a parse failure is logged and rethrown.
		if (response != null)
		{
			try
			{
				mResponseObject = new JSONObject(response);

				JSONObject links = mResponseObject.optJSONObject("links");
				
				if (links != null)
				{
					mShortUrl = links.optString("main_short");
				}
			}
			catch (JSONException e)
			{
				Log.e("aim", "JSONException in processResponse, string=" + response);
				throw e;
			}
		}
	}

	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);

		// An error takes precedence over cancellation: a cancelled request that also has mError
		// reports onFailed.
		if (mError != null)
		{
			if (mListener != null)
				mListener.onFailed();
		}
		else
		{
			if (cancelled)
			{
				if (mListener != null)
					mListener.onCancelled();
			}
			else
			{
				if (mListener != null)
					mListener.onSucceeded(mShortUrl);
			}
		}
	}
}
