/*
 * Answers a buddy authorization request for a lifestream user with a buddylist authorizeUser GET
 * request. The query carries the user's display name or service user name, an optional request id,
 * an optional service name and an authorized flag of 1 or 0. After a response that was not
 * cancelled, the TransactionResult callback gets onSuccess for status 200 and onError for any
 * other status.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.data.lifestream.LifestreamUser;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.StringUtils;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class AuthorizeUser extends AsyncTransaction {
	private static final String AUTHORIZE_USER_METHOD = "buddylist/authorizeUser";
	private static final String AUTHORIZE_USER_URL = Session.getBaseApiUrl() + AUTHORIZE_USER_METHOD;

	private LifestreamUser mUser;
	private String mRequestId;
	private boolean mAccepted;
	private TransactionResult mResult;
	private String mServiceName;

	public AuthorizeUser(LifestreamUser lifestreamUser, String requestId, boolean accepted, String serviceName, TransactionResult result) {
		this.mRequestId = requestId;
		this.mUser = lifestreamUser;
		this.mResult = result;
		this.mAccepted = accepted;
		this.mServiceName = serviceName;

	}

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException {
		StringBuilder requestURLParams = new StringBuilder();

		// With no names, request id "42", no service name and accepted true, the query becomes
		// aimsid=<id>&f=json&r=42&authorized=1.
		requestURLParams.append("aimsid=" + mSession.getSessionId());

		// Add request type
		requestURLParams.append("&f=json");

		// Prefer the display name, fall back to the service user name
		if (!StringUtil.isNullOrEmpty(mUser.getDisplayName())) {
			// If both names are null or empty, no t parameter is sent at all.
			requestURLParams.append("&t=" + URLEncoder.encode(mUser.getDisplayName()));
		} else if (!StringUtil.isNullOrEmpty(mUser.getServiceUserName())) {
			requestURLParams.append("&t=" + URLEncoder.encode(mUser.getServiceUserName()));
		}

		if (!StringUtil.isNullOrEmpty(mRequestId)) {
			// The request id and service name are added only when they are non-empty, and they are
			// appended as they are, without URL encoding.
			requestURLParams.append("&r=" + mRequestId);
		}
		
		if(!StringUtils.isNullOrEmpty(mServiceName)){
			requestURLParams.append("&serviceName=");
			requestURLParams.append(mServiceName);
		}
		if (mAccepted) {
			requestURLParams.append("&authorized=1");
		} else {
			requestURLParams.append("&authorized=0");
		}

		StringBuffer response = null;
			response = HttpRequest.sendGetRequest(AUTHORIZE_USER_URL + "?" + requestURLParams.toString());
		return response;
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException,
			NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		// With no callback or a cancelled request nothing is reported, so the caller hears nothing
		// in those cases.
		if ((mResult != null) && (!cancelled)) {
			if (mStatusCode == 200)
				mResult.onSuccess();
			else
				mResult.onError();
		}
	}
	
	public interface TransactionResult{
		public void onSuccess();
		public void onError();
	}
}
