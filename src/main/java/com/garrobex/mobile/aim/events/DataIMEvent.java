/*
 * Reports a data IM being sent, its send result or its receipt, with the status triple passed to
 * BaseEvent. The shorter constructor leaves the DataIM out.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.DataIM;

public class DataIMEvent extends BaseEvent
{
	public static final String DATA_IM_SENDING = "dataImSending";
	public static final String DATA_IM_SEND_RESULT = "dataImSendResult";
	public static final String DATA_IM_RECEIVED = "dataImReceived";
	private DataIM mDataIM;

	public DataIMEvent(String type, int statusCode, String statusText, int statusDetailCode)
	{
	    super(type, statusCode, statusText, statusDetailCode);
	}

	public DataIMEvent(String type, DataIM dataIM, int statusCode, String statusText, int statusDetailCode)
	{
		super(type, statusCode, statusText, statusDetailCode);
		mDataIM = dataIM;
	}

	/**
	 * Output looks like "[DataIMEvent.dataImReceived dataIM=...]", with the payload printed by
	 * DataIM's own toString.
	 */
	@Override
    public String toString()
	{
		// This includes mDataIM, which prints as null when the four-argument constructor was
		// used.
		String output = "[DataIMEvent." + mType + " dataIM=" + mDataIM + "]";

		return output;
	}
}
