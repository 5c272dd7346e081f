/*
 * Registers a new account by POSTing form-encoded fields built from an Account to the
 * createIdentity endpoint on the registration base URL. The response is parsed as XML, not JSON.
 * If the request was not cancelled, the listener gets a RegisterAccountEvent through onSuccess for
 * status 200 and through onError otherwise.
 */
package com.garrobex.mobile.transactions;

import com.garrobex.mobile.events.RegisterAccountEvent;
import com.garrobex.mobile.models.Account;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class CreateIdentity extends AsyncTransaction {

	private static final String CREATE_IDENTITY_METHOD = "createIdentity";
	private static final String CREATE_IDENTITY_URL = Session.getBaseRegUrl()
			+ CREATE_IDENTITY_METHOD;

	private Account mAccount;

	private CreateIdentity.OnResponseListener mListener;

	/**
	 * Create identity transaction
	 */
	public CreateIdentity(Account account, CreateIdentity.OnResponseListener listener) {
		mListener = listener;
		mAccount = account;
	}

	@Override
	public StringBuffer run() throws MalformedURLException, IOException {

		// Prepare parameters
		String devIdParam = "devId=" + Session.getRegDevID();
		// The parts are written with %d and no zero padding, so getters that return 1990, 5 and 7
		// give 1990-5-7.
		String dobParam = "&dob=" + String.format("%d-%d-%d", mAccount.getDOB().getYear(), mAccount.getDOB().getMonth(), mAccount.getDOB().getDate());
		String fParam = "&f=xml";
		String langParam = "&lang=en";
		String localeParam = "&locale=US";
		// For first name Ann and last name Lee the raw value is HOME|Ann|Lee|| before encoding,
		// and each pipe becomes %7C.
		String nameDataParam = "&nameData="
			+ URLEncoder.encode(String.format("HOME|%s|%s||", mAccount.getFirstName(), mAccount.getLastName()));
		String prodParam = "&prod=ONS";
		String promoParam = "&promoCode=827787";
		String pwdParam = "&pwd=" + URLEncoder.encode(mAccount.getPassword());
		String responseTypeParam = "&r=0";
		String sParam = "&s=" + URLEncoder.encode(mAccount.getEmail());
		String sendConfirmationEmailFlagParam = "&sendConfirmationEmailFlag=true";
		// The whole inner query string is encoded as one value, so its own & and = signs do not
		// split the outer parameters.
		String snsParam = "&snsConfirmationUrlParams=" + URLEncoder
				.encode("sitedomain=site.example&lang=en&locale=us&siteState=http://site.example/login/mobilereg");

		// Combine request params
		String requestParams = devIdParam + dobParam + fParam + langParam + localeParam +
				nameDataParam + prodParam + promoParam + pwdParam + responseTypeParam + sParam +
				sendConfirmationEmailFlagParam + snsParam;

		// Send request to server
		StringBuffer response = null;
		// The concatenated parameters are sent as the POST body; only the name, password, email
		// and confirmation values were URL-encoded above.
		response = HttpRequest.sendPostRequest(CREATE_IDENTITY_URL, requestParams.getBytes(), null);

		return response;
	}

	@Override
	public void processResponse(StringBuffer response) throws IOException {
		// Uses the XML status parser to match the f=xml parameter in the request.
		super.processXmlResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// A cancelled request or a missing listener means no callback; any status other than 200
		// goes to onError with the same event fields.
		if ((mListener != null) && (!cancelled)) {
			if (mStatusCode == 200) {
				mListener.onSuccess(new RegisterAccountEvent(mAccount, mStatusCode, mStatusText,
						mStatusDetailCode));
			} else {
				mListener.onError(new RegisterAccountEvent(mAccount, mStatusCode, mStatusText,
						mStatusDetailCode));
			}
		}
	}

	public interface OnResponseListener {
		public void onSuccess(RegisterAccountEvent event);

		public void onError(RegisterAccountEvent event);
	}
}
