/*
 * Tells the server that typing status toward one contact has changed, through a single GET
 * request. The target id is URL-encoded as t and the status is appended as typingStatus. The reply
 * is parsed and checked for errors, and the class dispatches no event of its own.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.events.TypingEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetTyping extends AsyncTransaction {
	private static final String SET_TYPING_METHOD = "im/setTyping";
	private static final String SET_TYPING_URL = Session.getBaseApiUrl() + SET_TYPING_METHOD;

	private TypingEvent mTypingEvent;

	public SetTyping(TypingEvent typingEvent) {
		super();
		mTypingEvent = typingEvent;
	}

	@Override
	public StringBuffer run() throws NoSuchAlgorithmException, MalformedURLException, IOException {
		StringBuilder requestURLParams = new StringBuilder();

		requestURLParams.append("aimsid=" + mSession.getSessionId());
		requestURLParams.append("&f=json");
		requestURLParams.append("&t=" + URLEncoder.encode(mTypingEvent.getAimId()));
		requestURLParams.append("&typingStatus=" + mTypingEvent.getTypingStatus());

		StringBuffer typingResult = HttpRequest.sendGetRequest(SET_TYPING_URL + "?" + requestURLParams.toString());

		return typingResult;
	}

	@Override
	public void processResponse(StringBuffer responseBuffer) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {
		super.processResponse(responseBuffer);

		// Turns an error status into a failure; there is no data to extract.
		throwOnError();
	}
}
