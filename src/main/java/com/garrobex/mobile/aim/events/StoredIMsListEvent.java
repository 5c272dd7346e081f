/*
 * Delivers a StoredIMsList along with the request status and a success flag that is true only when
 * the status code is exactly 200.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.StoredIMsList;

public class StoredIMsListEvent extends BaseEvent
{
	private boolean			mSucceeded;

	// Events
	public static final String	LIST_RECEIVED	= "imServListReceived";

	// IM Service List 
	StoredIMsList	mStoredIMsList;

	/**
	 * Leaves the list null and the success flag false.
	 */
	public StoredIMsListEvent(String inType)
	{
		super(inType);
	}

	public StoredIMsListEvent(String inType, StoredIMsList storedIMsList, int statusCode, String statusText, int statusDetailCode)
	{
		super(inType, statusCode, statusText, statusDetailCode);
		mStoredIMsList = storedIMsList;
		// Success is computed from the inherited status code after the list is stored. A later
		// call to setSucceeded can still overwrite it.
		setSucceeded(mStatusCode == 200);
	}

	public StoredIMsList getIMServList()
	{
		return mStoredIMsList;
	}

	public void setStoredIMsList(StoredIMsList storedIMsList)
	{
		mStoredIMsList = storedIMsList;
	}

	public void setSucceeded(boolean mSucceeded)
	{
		this.mSucceeded = mSucceeded;
	}

	public boolean getSucceeded()
	{
		return mSucceeded;
	}
}
