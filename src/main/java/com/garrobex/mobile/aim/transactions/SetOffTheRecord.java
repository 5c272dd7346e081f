/*
 * Asks the server to switch off-the-record mode on or off for one buddy and reports the outcome
 * through a Listener. The constructor stores the buddy id, the wanted setting and the listener.
 * run builds the GET query, and processResponse turns the reply into a result flag.
 * onResponseComplete then hands that flag to the listener unless the transaction was cancelled.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetOffTheRecord extends AsyncTransaction
{
	private static final String	SET_OFF_THE_RECORD_METHOD		= "buddylist/setOTR";
	/**
	 * Built once when the class loads, from whatever base URL Session returns at that time.
	 */
	private static final String	SET_OFF_THE_RECORD_URL			= Session.getBaseApiUrl() + SET_OFF_THE_RECORD_METHOD;

	private String				mUniqueBuddyId					= null;
	private boolean				mOffTheRecord;
	/**
	 * The setting the listener is told is in effect: the requested value on success, its opposite
	 * otherwise.
	 */
	private boolean				mOffTheRecordResult;

	/**
	 ** callback interface for SetOffTheRecord transaction
	 */
	public interface Listener
	{
		void onCompleted(boolean offTheRecord);
	}

	private Listener mListener = null;

	public SetOffTheRecord(String buddy, boolean offTheRecord, Listener listener)
	{
		mUniqueBuddyId = buddy;
		mOffTheRecord = offTheRecord;
		mListener = listener;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());

		requestURLParams.append("&f=json");
		requestURLParams.append("&t=" + URLEncoder.encode(mUniqueBuddyId, "UTF-8"));
		requestURLParams.append("&offTheRecord=" + (mOffTheRecord ? "1" : "0"));

		return executeGetRequest(SET_OFF_THE_RECORD_URL + "?" + requestURLParams.toString());
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException
	{
		super.processResponse(response);
		if (mError == null)
		{
			// Only a 200 status with no error counts as success; for example, requesting true and
			// getting any other status yields false.
			if (mStatusCode == 200)
				mOffTheRecordResult = mOffTheRecord;
			else
				mOffTheRecordResult = !mOffTheRecord;
		}
		else
		{
			mOffTheRecordResult = !mOffTheRecord;
		}
	}

	@Override
	public void onResponseComplete(boolean isCancelled)
	{
		super.onResponseComplete(isCancelled);

		if (!isCancelled && mListener != null)
		{
			mListener.onCompleted(mOffTheRecordResult);
		}
	}
}
