/*
 * Carries preference data under one of the two event type strings below, with either a raw JSON
 * object or a map from string keys to integer values as its payload. The status-only and type-only
 * constructors leave both payloads null, so readers must check the getter that matches the payload
 * they expect.
 */
package com.garrobex.mobile.aim.events;

import java.util.HashMap;

import org.json.JSONObject;

public class PreferenceEvent extends BaseEvent
{
	private JSONObject							mRawPrefs;
	private HashMap<String, Integer>	mUpdatedPreferencesList;

	// Events
	public static final String				PREFERENCES_UPDATED				= "preferencesUpdated";
	public static final String				PREFERENCES_RECEIVED_FROM_HOST	= "preferencesReceivedFromHost";

	public PreferenceEvent()
	{
		super();
	}

	public PreferenceEvent(String inType)
	{
		super(inType);
	}

	public PreferenceEvent(String inType, int statusCode, String statusText, int statusDetailCode)
	{
		super(inType, statusCode, statusText, statusDetailCode);
	}

	public PreferenceEvent(int statusCode, String statusText, int statusDetailCode)
	{
		super(statusCode, statusText, statusDetailCode);
	}

	/**
	 * Fills only the JSON payload, so getUpdatedPreferences returns null for an event built this
	 * way.
	 */
	public PreferenceEvent(String inType, JSONObject data)
	{
		super(inType);
		mRawPrefs = data;
	}

	/**
	 * Fills only the map payload, so getRawPrefs returns null. The map reference is kept as given,
	 * so later changes the caller makes to it show through this event.
	 */
	public PreferenceEvent(String inType, HashMap<String, Integer> updated)
	{
		super(inType);
		mUpdatedPreferencesList = updated;
	}

	public JSONObject getRawPrefs()
	{
		return mRawPrefs;
	}

	public HashMap<String, Integer> getUpdatedPreferences()
	{
		return mUpdatedPreferencesList;
	}
}
