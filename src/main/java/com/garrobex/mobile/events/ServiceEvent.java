/*
 * Holds one service-related event: its type string, one of the constants below, goes to BaseEvent,
 * and the constructor also stores a raw JSON payload. The service name, ServiceAttributes and
 * connection flag are plain mutable fields filled through setters after construction, so a reader
 * gets null or false for any the producer never set.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.ServiceAttributes;

import org.json.JSONObject;

/**
 * Service Event
 */
public class ServiceEvent extends BaseEvent {

    /**
     * Type strings for the constructor's type argument; none is checked here, so any string is
     * accepted.
     */
    public static final String SERVICE_EVENT = "serviceEvent";
    public static final String CONNECTION_SETTING = "connectionSetting";
    public static final String CONNECTION_SET_RESULT = "connectionSetResult";
    public static final String ATTRIBUTES_SETTING = "attributesSetting";
    public static final String ATTRIBUTES_SET_RESULT = "attributesSetResult";
    public static final String ATTRIBUTES_GETTING = "attributesGetting";
    public static final String ATTRIBUTES_GET_RESULT = "attributesGetResult";
    public static final String SERVICE_CONFIGS_UPDATED = "serviceConfigsUpdated";
    public static final String SERVICE_PROMO_UPDATED = "servicePromoUpdated";
    public static final String SERVICE_URLS_UPDATED = "serviceUrlsUpdated";

    /** The event data */
    private JSONObject mEventData;

    private String mServiceName;
    private ServiceAttributes mServiceAttributes;
    /**
     * Stays false until setConnectionEnabled is called, since no constructor sets it.
     */
    private boolean mConnectionEnabled;

    /**
     * Instantiates a new service event.
     *
     * @param type the type
     * @param eventData the JSON object
     */
    public ServiceEvent(String type, JSONObject eventData) {
        super(type);
        mEventData = eventData;
    }

    /**
     * Returns event data
     * @return a JSON object
     */
    public JSONObject getEventData() {
        return mEventData;
    }

    /**
     * Sets event data
     * @param eventData
     */
    public void setEventData(JSONObject eventData) {
        // Replaces the payload given to the constructor, keeping the same JSONObject reference
        // rather than a copy.
        mEventData = eventData;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    public ServiceAttributes getServiceAttributes() {
        return mServiceAttributes;
    }

    public void setServiceAttributes(ServiceAttributes serviceAttributes) {
        mServiceAttributes = serviceAttributes;
    }

    public boolean isConnectionEnabled() {
        return mConnectionEnabled;
    }

    public void setConnectionEnabled(boolean connectionEnabled) {
        mConnectionEnabled = connectionEnabled;
    }
}
