/*
 * Event carrying a DataIM payload with type and status fields; its type is one of the received,
 * sending and send-result strings declared here. Only the five-argument constructor stores the
 * payload.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.DataIM;

public class DataIMEvent extends BaseEvent {

	public static final String DATA_IM_RECEIVED = "dataImReceived";
	public static final String DATA_IM_SENDING = "dataImSending";
	public static final String DATA_IM_SEND_RESULT = "dataImSendResult";
	
	private DataIM mDataIM;
	
	public DataIMEvent(String type, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);		
	}
	
	public DataIMEvent(String type, DataIM dataIM, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);
		
		mDataIM = dataIM;
	}

	@Override
	public String toString() {
		// With no payload this gives, for example, [DataIMEvent.dataImReceived dataIM=null].
		String output = "[DataIMEvent." + mType + " dataIM=" + mDataIM + "]";
		
		return output;
	}

}
