/*
 * Carries an account registration result: the Account plus status code, text and detail code,
 * which the second constructor passes to the BaseEvent constructor.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.models.Account;

/**
 * Register event.
 *
 */
public class RegisterAccountEvent extends BaseEvent {

	private Account mAccount;

    /**
     * Instantiates a new register account event.
     */
    public RegisterAccountEvent() {}

	public RegisterAccountEvent(Account account, int statusCode,
			String statusText, int statusDetailCode) {
		super(statusCode, statusText, statusDetailCode);
		mAccount = account;
	}

	public Account getAccount() {
		return mAccount;
	}	
	
}
