/*
 * Delivers the services list as a GET_SERVICES_RESULT event. It is built either from an Error or
 * from a response that LifestreamGetServicesResult parses.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamGetServicesResult;
import com.garrobex.mobile.aim.events.BaseEvent;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamGetServicesEvent extends BaseEvent {

	public static final String GET_SERVICES_RESULT = "getServicesResult";
	private Error mError;
	private LifestreamGetServicesResult mLifestreamGetServicesResult;
	
	public LifestreamGetServicesEvent(Error err)
	{
		super(GET_SERVICES_RESULT);
		mError = err;
	}
	
	/**
	 * A null dataObject leaves both the result and the error null, so both getters return null.
	 */
	public LifestreamGetServicesEvent(JSONObject dataObject) throws JSONException
	{
		super(GET_SERVICES_RESULT);
		if (dataObject != null)
		{
			mLifestreamGetServicesResult = new LifestreamGetServicesResult(dataObject);
		}
	}
	
	public LifestreamGetServicesResult getLifestreamServices() {
		return mLifestreamGetServicesResult;
	}
	
	public void setError(Error err) {
		mError = err;
	}

	public Error getError() {
		return mError;
	}
}
