/*
 * Updates stored attributes of one buddy. The buddy's id and each attribute from an AttributeEvent
 * become encoded GET parameters, and any error in the parsed response becomes a failure.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.AttributeEvent;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;

public class SetBuddyAttribute extends AsyncTransaction {

	private final static String SET_BUDDY_ATTRIBUTE_METHOD = "buddylist/setBuddyAttribute";
	private static final String SET_BUDDY_ATTRIBUTE_URL = Session.getBaseApiUrl() + SET_BUDDY_ATTRIBUTE_METHOD;

	/**
	 * run reads the event's values when the request is built, so changes made to the event before
	 * then are the ones sent.
	 */
	private AttributeEvent mAttributeEvent;

	public SetBuddyAttribute(AttributeEvent attributeEvent) {
		mAttributeEvent = attributeEvent;
	}

	@Override
	public String run() throws NoSuchAlgorithmException, MalformedURLException, IOException {

		String url = SET_BUDDY_ATTRIBUTE_URL;

		String params = "aimsid=" + mSession.getSessionId();

		params += "&f=json";

		// The event must hold a user whose id is non-null, or encoding fails.
		params += "&buddy=" + URLEncoder.encode(mAttributeEvent.getUser().getAimId());

		// Each attribute is added only when non-null. An empty string is still sent, for example
		// as "&note=".
		params += buildAttribute("friendly", mAttributeEvent.getFriendly());
		params += buildAttribute("smsNumber", mAttributeEvent.getSmsNumber());
		params += buildAttribute("workNumber", mAttributeEvent.getWorkNumber());
		params += buildAttribute("otherNumber", mAttributeEvent.getOtherNumber());
		params += buildAttribute("phoneNumber", mAttributeEvent.getPhoneNumber());
		params += buildAttribute("note", mAttributeEvent.getNote());

		url = url + "?" + params;

		return executeGetRequest(url);

	}

	/**
	 * Returns an empty string for a null value, so adding it to params changes nothing. For
	 * example, ("friendly", "Bob Smith") gives "&friendly=Bob+Smith".
	 */
	private String buildAttribute(String attribute, String value) {

		String paramString = "";

		if (value != null) {
			paramString += "&" + attribute + "=" + URLEncoder.encode(value);
		}

		return paramString;

	}

	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException {

		// The base class parses the response first, and throwOnError then acts on what that
		// parsing recorded.
		super.processResponse(response);
		throwOnError();

	}

}
