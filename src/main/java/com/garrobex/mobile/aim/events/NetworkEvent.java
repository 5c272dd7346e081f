/*
 * Signals connectivity changes through its event type, with an optional status string that stays
 * null until setStatus is called. The second constructor also passes result codes and a log
 * message to BaseEvent.
 */
package com.garrobex.mobile.aim.events;

public class NetworkEvent extends BaseEvent {
	public final static String CONNECTED = "connected";
	public final static String DISCONNECTED = "disconnected";
	public final static String CONNECTIVITY_STATUS = "connectivityStatus";

	private String mStatus;

	
	public NetworkEvent (String eventType) {
		super(eventType);
	}
	
	public NetworkEvent(String eventType, int aimResultCode, String logMessage,
			int debugResultCode) {
		super(eventType, aimResultCode, logMessage, debugResultCode);
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}
}
