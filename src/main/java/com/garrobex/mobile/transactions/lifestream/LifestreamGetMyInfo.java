package com.garrobex.mobile.transactions.lifestream;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.lifestream.LifestreamMyInfo;
import com.garrobex.mobile.events.LifestreamEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.transactions.AsyncTransaction;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches getMyInfo and dispatches the parsed LifestreamMyInfo as a myInfoReceived event.
 */
public class LifestreamGetMyInfo extends AsyncTransaction {

	private static final String LIFESTREAM_GET_MYINFO = "getMyInfo";
	private LifestreamMyInfo mLifestreamMyInfo;
	/**
	 * This field hides the inherited mSession. The session is read from Globals once, when the
	 * transaction is constructed.
	 */
	private Session mSession = Globals.getSession();

	@Override
	public StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException {

		StringBuffer paramString = new StringBuffer();
		// No r parameter is sent, and the dispatched event carries no request id.
		paramString.append("aimsid=" + mSession.getSessionId());
		paramString.append("&f=json");
		paramString.append("&k=" + Session.getDevID());
		String request = Session.getBaseLifestreamApiUrl() + LIFESTREAM_GET_MYINFO + "?" + paramString;
		return HttpRequest.sendGetRequest(request);
	}

	@Override
	public void processResponse(StringBuffer response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(response);
		throwOnError();

		JSONObject data = mResponseObject.getJSONObject("data");
		mLifestreamMyInfo = new LifestreamMyInfo(data);
	}

	@Override
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (mError == null && !isCancelled) {
			// The event is built here rather than in processResponse, and wraps the parsed object
			// rather than raw JSON.
			LifestreamEvent event = new LifestreamEvent("myInfoReceived", mLifestreamMyInfo);
			mEventManager.dispatchEvent(event);
		}
	}
}
