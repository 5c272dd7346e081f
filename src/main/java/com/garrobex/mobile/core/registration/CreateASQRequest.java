/*
 * Holds the e-mail address, question id, answer and options, which getParameters joins with
 * param() into the parameter string. The overrides give RegistrationWebRequest the method name,
 * that string and the way to notify the listener.
 */
package com.garrobex.mobile.core.registration;

/**
 * Sends a security question's answer to the registration service (registration base +
 * "createASQ"): options "3" only checks that the answer is acceptable, options "0" stores it on
 * the account of the given e-mail address.
 */
public class CreateASQRequest extends RegistrationWebRequest<CreateASQRequest.Listener>
{
	public interface Listener
	{
		void onCompleted(CreateASQRequest request);
	}

	private String mEmail;
	private String mValidatorId;
	private String mValidatorValue;
	private String mOptions;

	public void setEmail(String email)
	{
		mEmail = email;
	}

	/** The question's id. */
	public void setValidatorId(String validatorId)
	{
		mValidatorId = validatorId;
	}

	/** The answer. */
	public void setValidatorValue(String validatorValue)
	{
		mValidatorValue = validatorValue;
	}

	public void setOptions(String options)
	{
		mOptions = options;
	}

	@Override
	String getMethod()
	{
		return "createASQ";
	}

	@Override
	String getParameters()
	{
		// Parameters go out in this order, with the e-mail address under the name "s".
		return param("s", mEmail) + param("validatorId", mValidatorId) + param("validatorValue", mValidatorValue)
				+ param("options", mOptions);
	}

	@Override
	void callListener(Listener listener)
	{
		// The listener is handed the request itself.
		listener.onCompleted(this);
	}
}
