/*
 * Marks all messages with one target as read through the chat API's markRead endpoint, always
 * sending all=1. On completion it removes itself from the SenderManager queue and, unless
 * cancelled, notifies the listener if one is present.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class MarkRead extends AsyncTransaction
{

	private static final String	MARK_READ_METHOD = "markRead";
	/**
	 * Static, so the chat base URL is captured once when the class is initialized.
	 */
	private static final String	MARK_READ_URL	= Session.getBaseChatApiUrl() + MARK_READ_METHOD;
	private String				mTargetAimId;
	private Listener			mListener;
	
	public interface Listener {
		public void onCompleted();
	}

	public MarkRead(String targetAimId)
	{
		mTargetAimId = targetAimId;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		String aimSIdParam = "aimsid=" + mSession.getSessionId();
		String fJSONParam = "&f=json";
		String tQueryParam = "&t=" + URLEncoder.encode(mTargetAimId);
		String allParam = "&all=1";
		return executeGetRequest(MARK_READ_URL + "?" + aimSIdParam + fJSONParam + tQueryParam + allParam);
	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled)
	{
		// Leaves the sender queue directly instead of calling the base onResponseComplete.
		SenderManager.removeFromQueue(getSenderManagerTaskId(), this.getClass().getSimpleName());
		if (!cancelled)
		{
			// The listener is notified even after an error. Only cancellation suppresses the call.
			if (mListener != null)
				mListener.onCompleted();
		}
	}
}
