/*
 * Reports the outcome of an account registration by pairing the status code, text and detail code
 * with the Account it produced.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.models.Account;

public class RegisterAccountEvent extends BaseEvent
{

	// New Account data is available in this object
	private Account	mAccount;

	/**
	 * Leaves the account null, so getAccount returns null for an event built this way.
	 */
	public RegisterAccountEvent()
	{
		super();

	}

	public RegisterAccountEvent(Account account, int statusCode, String statusText, int statusDetailCode)
	{
		super(statusCode, statusText, statusDetailCode);
		mAccount = account;
	}

	public Account getAccount()
	{
		return mAccount;
	}

}
