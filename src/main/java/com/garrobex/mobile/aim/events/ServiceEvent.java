/*
 * Carries a request or a result about one service's connection or attributes, marked by one of the
 * type strings below. Most of these names pair a pending step (setting, getting) with its result.
 * The raw JSON comes in through the constructor, while the service name, connection flag and
 * ServiceAttributes are filled afterward through setters.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.ServiceAttributes;

import org.json.JSONObject;

public class ServiceEvent extends BaseEvent
{
	// events
	public static final String	SERVICE_EVENT							= "serviceEvent";
	public static final String	CONNECTION_SETTING						= "connectionSetting";
	public static final String	CONNECTION_SET_RESULT					= "connectionSetResult";
	public static final String	ATTRIBUTES_GETTING						= "attributesGetting";
	public static final String	ATTRIBUTES_GET_RESULT					= "attributesGetResult";
	public static final String	ATTRIBUTES_SETTING						= "attributesSetting";
	public static final String	ATTRIBUTES_SET_RESULT					= "attributesSetResult";
	/**
	 * The three updated types have no field of their own here, so the raw JSON is their only
	 * payload slot on this event.
	 */
	public static final String	SERVICE_CONFIGS_UPDATED					= "serviceConfigsUpdated";
	public static final String	SERVICE_PROMO_UPDATED					= "servicePromoUpdated";
	public static final String	SERVICE_URLS_UPDATED					= "serviceUrlsUpdated";

	private JSONObject			mEventData;

	// request service-data
	private String				mServiceName;
	/**
	 * Stays false until setConnectionEnabled is called, so an unset flag reads the same as a
	 * disabled connection.
	 */
	private boolean				mConnectionEnabled;
	private ServiceAttributes	mServiceAttributes;

	/**
	 * Only the type and raw data are set here. The service name and attributes stay null until
	 * their setters run.
	 */
	public ServiceEvent(String inType, JSONObject data)
	{
		super(inType);
		mEventData = data;
	}

	public JSONObject getEventData()
	{
		return mEventData;
	}

	public void setEventData(JSONObject mEventData)
	{
		this.mEventData = mEventData;
	}

	public String getServiceName()
	{
		return mServiceName;
	}

	public void setServiceName(String serviceName)
	{
		this.mServiceName = serviceName;
	}

	public ServiceAttributes getServiceAttributes()
	{
		return mServiceAttributes;
	}

	public void setServiceAttributes(ServiceAttributes serviceAttributes)
	{
		this.mServiceAttributes = serviceAttributes;
	}

	public boolean isConnectionEnabled()
	{
		return mConnectionEnabled;
	}

	public void setConnectionEnabled(boolean connectionEnabled)
	{
		this.mConnectionEnabled = connectionEnabled;
	}

}
