/*
 * Answers an imserv invitation for one member. run sends imserv/join when mJoin is true and
 * imserv/reject otherwise, always with locale=US and the encoded imserv and member names.
 * onResponseComplete reports the outcome as an imServAccept or imServDecline event.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.IMServInviteEvent;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class IMServInvite extends AsyncTransaction {

	/**
	 * A static field set at class initialization, so it keeps whatever base URL Session returned
	 * when this class was first loaded.
	 */
	private static final String	GET_MEMBER_DIR_URL	= Session.getBaseApiUrl();
	private String	mImServName;
	private String	mMemberName;
	private static final String JOIN_GROUP_CHAT = "imserv/join";
	private static final String REJECT_GROUP_CHAT = "imserv/reject";
	private boolean mJoin;

	public IMServInvite(String name, boolean join, String memberName)
	{
		super();
		mImServName = name;
		mMemberName = memberName;
		mJoin = join;
	}

	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");

		requestURLParams.append("&locale=US");

		requestURLParams.append("&imserv=" + URLEncoder.encode(mImServName));
		requestURLParams.append("&t=" + URLEncoder.encode(mMemberName));

		return executeGetRequest(GET_MEMBER_DIR_URL+(mJoin?JOIN_GROUP_CHAT:REJECT_GROUP_CHAT)+"?" + requestURLParams.toString());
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

		// This does not call super.onResponseComplete; it leaves the sender queue itself. Unless
		// cancelled, the event is dispatched on both success and failure, and succeeded is set only
		// when there is no error.
		SenderManager.removeFromQueue(getSenderManagerTaskId(), getClass().getSimpleName());
		if (!cancelled)
		{
			// The status code, text and detail code are copied whether or not the request failed,
			// so a failed event still carries the server's status.
			IMServInviteEvent mEvent = new IMServInviteEvent(mJoin?"imServAccept":"imServDecline", mStatusCode, mStatusText,
					mStatusDetailCode);

			if (mEvent != null)
			{
				if (mError == null)
					mEvent.setSucceeded(true);

				mEventManager.dispatchEvent(mEvent);
			}
		}
	}
}
