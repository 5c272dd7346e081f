/*
 * Sends one permit/deny change as a GET request and, on success, reports which kind of change it
 * was. The constructor inspects the event once to choose the result kind: a mode wins, then a
 * block removal, then a block. run() turns every list on the same event into comma-joined URL
 * parameters. After the reply is parsed and checked, onResponseComplete dispatches a result event
 * tagged with the stored user id, unless an error was recorded or the call was cancelled.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.events.PermitDenyEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetPermitDeny extends AsyncTransaction {
	private static final String SET_PERMIT_DENY_METHOD = "preference/setPermitDeny";
	private static final String SET_PERMIT_DENY_URL = Session.getBaseApiUrl() + SET_PERMIT_DENY_METHOD;

	private PermitDenyEvent mPermitDenyEvent;
	private String mUser;
	/**
	 * Stays false when neither block list is present, so such an event is reported as an unblock.
	 */
	private boolean blocked;
	/**
	 * Checked before blocked in onResponseComplete, so an event carrying a mode is reported as a
	 * privacy update even if it also carries block lists.
	 */
	private boolean setting_preference = false;
	public SetPermitDeny(PermitDenyEvent permitDenyEvent, String userid) {
		super();
		mPermitDenyEvent = permitDenyEvent;
		mUser = userid;
		if (mPermitDenyEvent.getPdMode() != null)
		{
			setting_preference = true;
		}
		else if (mPermitDenyEvent.getPdBlockRemove() != null)
		{
			blocked = false;
		}
		else if (mPermitDenyEvent.getPdBlock() != null)
		{
			blocked = true;
		}
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {
		StringBuilder requestURLParams = new StringBuilder();
		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		
		// Each list adds nothing when it is null or empty, so only the lists the event actually
		// carries reach the request.
		requestURLParams.append(createParamString("pdAllow", mPermitDenyEvent.getPdAllow()));
		requestURLParams.append(createParamString("pdBlock", mPermitDenyEvent.getPdBlock()));
		requestURLParams.append(createParamString("pdIgnore", mPermitDenyEvent.getPdIgnore()));
		requestURLParams.append(createParamString("pdAllowRemove", mPermitDenyEvent.getPdAllowRemove()));
		requestURLParams.append(createParamString("pdBlockRemove", mPermitDenyEvent.getPdBlockRemove()));
		requestURLParams.append(createParamString("pdIgnoreRemove", mPermitDenyEvent.getPdIgnoreRemove()));
		String pdMode = mPermitDenyEvent.getPdMode();
		if (pdMode != null)
			requestURLParams.append("&pdMode=" + pdMode);

		StringBuffer permitDenyResult = HttpRequest.sendGetRequest(SET_PERMIT_DENY_URL + "?" + requestURLParams.toString());
		return permitDenyResult;
	}

	/**
	 * Encodes each entry, joins them with commas and prefixes "&name=". For example, name pdBlock
	 * with {"a b", "c"} gives "&pdBlock=a+b,c". It returns "" for a null array, an empty array or
	 * a single empty entry, so that parameter is left out.
	 */
	private String createParamString(String name, String[] params) {
		StringBuffer sb = new StringBuffer();
		if (params != null) {
			int len = params.length;
			for (int ix = 0; ix < len; ix++) {
				// A comma goes before every entry except the first, so there is no trailing
				// separator.
				if (ix > 0)
					sb.append(",");

				sb.append(URLEncoder.encode(params[ix]));
			}
		}

		if (sb.length() > 0) {
			sb = new StringBuffer("&" + name + "=" + sb.toString());
		}

		return sb.toString();
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);
		// Checks the parsed status for an error; the result event below is sent only while mError
		// stays null.
		throwOnError();
	}

	@Override
	public void onResponseComplete(boolean wasCancelled) {
		super.onResponseComplete(wasCancelled);
		
		if(mError == null && !wasCancelled)
		{
			PermitDenyEvent event;
			if (setting_preference)
			{
				event = new PermitDenyEvent("privacyUpdateResult", mUser);
			}
			else if (blocked)
			{
				event = new PermitDenyEvent("buddyBlockedResult", mUser);
			}
			else
			{
				event = new PermitDenyEvent("buddyUnblockedResult", mUser);
				
			}
			mEventManager.dispatchEvent(event);
		}
	}
}
