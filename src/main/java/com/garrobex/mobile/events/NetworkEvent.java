/*
 * Announces connectivity changes through a type constant and an optional status string set after
 * construction. The four-argument form forwards the status code, text and detail code to
 * BaseEvent.
 */
package com.garrobex.mobile.events;

public class NetworkEvent extends BaseEvent {
	
	public static final String CONNECTED = "connected";
	public static final String DISCONNECTED = "disconnected";
	public static final String CONNECTIVITY_STATUS = "connectivityStatus"; 

	/**
	 * Stays null until setStatus is called.
	 */
	private String mStatus;

	public NetworkEvent(String type) {
		super(type);
	}
	
	public NetworkEvent(String type, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);
	}
	
	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}
}
