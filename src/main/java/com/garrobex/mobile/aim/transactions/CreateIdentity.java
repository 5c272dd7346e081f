/*
 * Registers a new account by POSTing form fields taken from an Account to the registration
 * service's createIdentity method and asks for an XML reply. processResponse() hands the body to
 * the base XML parser. onResponseComplete() then reads the status code, text and detail code held
 * by the base class. The listener gets onSuccess for HTTP 200 and onError for any other status,
 * each with a RegisterAccountEvent carrying the account and that status.
 */
package com.garrobex.mobile.aim.transactions;

import com.garrobex.mobile.aim.events.RegisterAccountEvent;
import com.garrobex.mobile.aim.models.Account;
import com.garrobex.mobile.aim.models.Session;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;

public class CreateIdentity extends AsyncTransaction {

	/**
	 * Callback for the outcome. Both methods receive the same event type, and the HTTP status code
	 * alone decides which one is called.
	 */
	public interface OnResponseListener {
		public void onSuccess(RegisterAccountEvent event);

		public void onError(RegisterAccountEvent event);
	}

	private static final String CREATE_IDENTITY_METHOD = "createIdentity";
	private static final String CREATE_IDENTITY_URL = Session.getBaseRegUrl() + CREATE_IDENTITY_METHOD;

	private Account mAccount;
	private OnResponseListener mListener;

	public CreateIdentity(Account account, OnResponseListener listener) {
		mListener = listener;
		mAccount = account;
	}

	@Override
	public String run() throws MalformedURLException, IOException {

		String devIdParam = "devId=" + Session.getRegDevID();

		// %d-%d-%d does not zero-pad, so accessor values 90, 4 and 7 are sent as 90-4-7. The
		// numbers are passed exactly as the DOB accessors return them.
		String dobParam = "&dob="
				+ String.format("%d-%d-%d",	mAccount.getDOB().getYear(), mAccount.getDOB().getMonth(), mAccount.getDOB().getDate());

		String fname = mAccount.getFirstName();
		String lname = mAccount.getLastName();

		// The name is packed as a pipe-separated record that starts with HOME and ends with two
		// empty fields, such as HOME|first|last||, and then encoded.
		String nameDataParam = "&nameData=" + URLEncoder.encode(String.format("HOME|%s|%s||", fname, lname));

		String pwdParam = "&pwd=" + URLEncoder.encode(mAccount.getPassword());

		String emailParam = "&s=" + URLEncoder.encode(mAccount.getEmail());

		// The nested parameter string is encoded as one value so its own & and = characters don't
		// split the outer form.
		String snsParam = "&snsConfirmationUrlParams=" +
				URLEncoder.encode("sitedomain=www.aim.com&lang=en&locale=us&siteState=http://www.aim.com/#email-thanks");		

		StringBuilder paramBuilder = new StringBuilder();
		paramBuilder.append(devIdParam);
		paramBuilder.append(dobParam);
		paramBuilder.append("&f=xml");
		paramBuilder.append("&lang=en");
		paramBuilder.append("&locale=US");
		paramBuilder.append(nameDataParam);
		paramBuilder.append("&prod=ONS");
		paramBuilder.append("&promoCode=827787");
		paramBuilder.append(pwdParam);
		paramBuilder.append("&r=0");
		paramBuilder.append(emailParam);
		paramBuilder.append("&sendConfirmationEmailFlag=true");
		paramBuilder.append(snsParam);

		// The fields travel in the POST body rather than the URL, so the password never appears in
		// the request URL.
		return executePostRequest(CREATE_IDENTITY_URL, null, paramBuilder.toString().getBytes());

	}

	@Override
	public void processResponse(String response) throws IOException {
		super.processXmlResponse(response);
	}

	@Override
	public void onResponseComplete(boolean cancelled) {
		super.onResponseComplete(cancelled);

		// With no listener, or after a cancel, the outcome is dropped without any callback.
		if (mListener != null && !cancelled) {

			if (mStatusCode == HttpURLConnection.HTTP_OK) {
				mListener.onSuccess(new RegisterAccountEvent(mAccount, mStatusCode, mStatusText,
						mStatusDetailCode));

			} else {
				mListener.onError(new RegisterAccountEvent(mAccount, mStatusCode, mStatusText,
						mStatusDetailCode));
			}

		}
	}
}
