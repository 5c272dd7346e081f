/*
 * Holds a fetched trends list together with the request parameters that produced it, so matches
 * can tell whether this result answers a given request. It also records the time it was built.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamTrendsList;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.aim.events.BaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamTrendsEvent extends BaseEvent
{
	public static final String GET_TRENDS_RESULT = "getTrendsResult";
	private LifestreamTrendsList mTrendsList;
	private int mMaxToReturn;
	private String mCityState;
	private String mTrendType;
	private long mTimestamp;
	
	/**
	 * Leaves the list null, the timestamp at 0 and the parameters at null or 0.
	 */
	public LifestreamTrendsEvent ()
	{
		super(GET_TRENDS_RESULT);
	}
	
	public LifestreamTrendsEvent(int maxToReturn, String cityState, String trendType, JSONObject dataObject) throws JSONException
	{
		super(GET_TRENDS_RESULT);
		mMaxToReturn = maxToReturn;
		mCityState = cityState;
		mTrendType = trendType;
		mTimestamp = System.currentTimeMillis();
		
		if (dataObject != null)
		{
			mTrendsList = new LifestreamTrendsList(dataObject);
		}
	}
	
	public LifestreamTrendsList getTrendsList()
	{
		return mTrendsList;
	}
	
	/**
	 * Compares all three parameters with the stored ones and needs all of them to agree. For
	 * example, an event built with 10 matches no call that passes 5, whatever strings are given.
	 */
	public boolean matches(int maxToReturn, String cityState, String trendType)
	{
		return maxToReturn == mMaxToReturn 
				&& StringUtil.equals(cityState,  mCityState)
				&& StringUtil.equals(trendType, mTrendType);
	}
	
	public long getTimestamp()
    {
        return mTimestamp;
    }
	
}
