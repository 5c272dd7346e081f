/*
 * Invites names into an imserv: run sends imserv/invite with the imserv id and one t parameter per
 * usable name. Neither processResponse nor onResponseComplete adds anything beyond the base calls,
 * so no event or listener reports the result.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class InviteIMServ extends AsyncTransaction
{
	/**
	 * Static, so the base URL is read once when the class is initialized.
	 */
	private static final String	INVITE_IMSERV_URL	= Session.getBaseApiUrl() + "imserv/invite";
	private String mIMServId;
	private String[] mInviteNames;
	
	private static final String	INVITE_IMSERV_METHOD	= "imserv/invite";
	
	public InviteIMServ(String imServId, String[] inviteNames) 
	{
		mIMServId = imServId;
		mInviteNames = inviteNames;
	}
	
	@Override
	public String run() throws IOException, NoSuchAlgorithmException
	{
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&imserv=");
		// The imserv id is appended without URL encoding.
		requestURLParams.append(mIMServId);
		
		for(String inviteName:mInviteNames) {
			// Null, empty and whitespace-only names are skipped, and if every name is skipped the
			// request carries no t parameter. mInviteNames itself must be non-null for this loop.
			if (StringUtil.isNullOrEmpty(inviteName))
				continue;
			
			String trimmed = inviteName.trim();
			if (StringUtil.isNullOrEmpty(trimmed))
				continue;
			
			requestURLParams.append("&t=");
			requestURLParams.append(URLEncoder.encode(inviteName));
		}

		return executeGetRequest(INVITE_IMSERV_URL + "?" + requestURLParams.toString());
	}	
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException,
			JSONException
	{
		super.processResponse(response);
		if (mError != null) {
			return;
		}
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		// Nothing is reported beyond the base call, whether the invite succeeded or failed.
		super.onResponseComplete(cancelled);
		
		if (cancelled)
		{
			return;
		}
		
	}	
}
