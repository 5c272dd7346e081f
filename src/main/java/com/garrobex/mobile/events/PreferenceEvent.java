package com.garrobex.mobile.events;

import org.json.JSONObject;

/**
 * Preference event
 * 
 * 
 */
public class PreferenceEvent extends BaseEvent {

	private JSONObject mRawPrefs;

    /**
     * Instantiates a new preference event.
     */
    public PreferenceEvent() {
    	
    };

    /**
     * Instantiates a new preference event.
     *
     * @param jsonObject the json object
     */
    public PreferenceEvent(JSONObject jsonObject) {
    	// The raw object is kept as given and not read here. This and the no-argument constructor
    	// set no type.
    	mRawPrefs = jsonObject;
    };

    /**
     * Instantiates a new preference event.
     *
     * @param type the type
     */
    public PreferenceEvent(String type) {
		super(type);
	}

	public PreferenceEvent(String type, int statusCode, String statusText,
			int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);
	}

	public PreferenceEvent(int statusCode, String statusText,
			int statusDetailCode) {
		super(statusCode, statusText, statusDetailCode);
	}

	/**
	 * Null unless the JSONObject constructor was used.
	 */
	public JSONObject getRawPrefs() { 
		return mRawPrefs;
	}

}
