/*
 * Turns a RegistrationData into the createIdentity form body and, after the call, gives its
 * Listener the envelope's status text and detail code. The base class builds the URL, puts f=json
 * and devId in front of getParameters(), and runs the call. This class adds only its method name,
 * its parameters and the listener callback.
 */
package com.garrobex.mobile.core.registration;

/**
 * Registers a new account (registration base + "createIdentity") with the RegistrationData it
 * holds. The e-mail address is the account's screen name. On failure getStatusDetailCode() says
 * what the service refused: 1202 the name is taken, 1215 and others the e-mail address, 1045 and
 * others the password.
 */
public class RegistrationRequest extends RegistrationWebRequest<RegistrationRequest.Listener>
{
	public interface Listener
	{
		void onCompleted(RegistrationRequest request);
	}

	private RegistrationData mRegistrationData;
	private String mRequestingAppPackageName;

	public RegistrationData getRegistrationData()
	{
		return mRegistrationData;
	}

	/** The request reads the object when it runs, so later edits to it are sent. */
	public void setRegistrationData(RegistrationData registrationData)
	{
		mRegistrationData = registrationData;
	}

	public void setRequestingAppPackageName(String packageName)
	{
		mRequestingAppPackageName = packageName;
	}

	public String getStatusText()
	{
		return mStatusText;
	}

	public int getStatusDetailCode()
	{
		return mStatusDetailCode;
	}

	@Override
	String getMethod()
	{
		return "createIdentity";
	}

	@Override
	String getParameters()
	{
		// Registration data must be set before execute(), which calls this method on the caller's
		// thread and would fail here on a null mRegistrationData. param() drops null values, so
		// unset optional fields are left out of the body. nameData is always sent: with no names
		// it is "HOME||||". lang and locale are fixed whatever the device's settings are.
		RegistrationData d = mRegistrationData;
		// nameData is "type|first name|last name|middle name|suffix".
		return param("s", d.mEmail)
				+ param("pwd", d.mPassword)
				+ param("nameData", "HOME|" + nonNull(d.mFirstName) + "|" + nonNull(d.mLastName) + "||")
				+ param("dob", d.getDOBString())
				+ param("altEmail", d.mAltEmail)
				+ param("mobileNum", d.mMobileNumber)
				+ param("zip", d.mZipcode)
				+ param("gender", d.mGender)
				+ param("snsConfirmationUrlParams", d.mSnsConfirmationUrlParams)
				+ param("requestingApp", mRequestingAppPackageName)
				+ "&lang=en&locale=US";
	}

	@Override
	void callListener(Listener listener)
	{
		listener.onCompleted(this);
	}

	private static String nonNull(String s)
	{
		return s != null ? s : "";
	}
}
