/*
 * Holds the sign-up fields, which are set one by one through the setters. The date of birth has no
 * setter and starts at the time the object is made.
 */
package com.garrobex.mobile.aim.models;

import java.util.Date;

/**
 * Data of a new account for the CreateIdentity registration call. The date of birth is a live
 * Date that callers change in place.
 */
public class Account
{
	private String mFirstName;
	private String mLastName;
	private String mEmail;
	private String mPassword;
	private Date mDOB = new Date();

	public String getFirstName()
	{
		return mFirstName;
	}

	public void setFirstName(String firstName)
	{
		mFirstName = firstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public void setLastName(String lastName)
	{
		mLastName = lastName;
	}

	/**
	 * First and last name joined by a space.
	 */
	public String getFriendlyName()
	{
		// String concatenation writes an unset name as the text null, so an unset last name gives
		// the first name followed by " null".
		return mFirstName + " " + mLastName;
	}

	public String getEmail()
	{
		return mEmail;
	}

	public void setEmail(String email)
	{
		mEmail = email;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	public Date getDOB()
	{
		return mDOB;
	}
}
