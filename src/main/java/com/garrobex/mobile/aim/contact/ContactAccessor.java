/*
 * Picks one concrete accessor by SDK level on the first getInstance() call and returns that same
 * object afterwards. Callers use it to build the pick intent, find the contacts URI and load the
 * chosen contact's numbers.
 */
package com.garrobex.mobile.aim.contact;

import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;

/**
 * Reads the device contacts through the provider the platform has: ContactsContract from API 5,
 * the legacy Contacts.People provider before that.
 */
public abstract class ContactAccessor
{
	private static ContactAccessor sInstance;

	/**
	 * Returns the accessor for this SDK level, created on first use.
	 */
	public static ContactAccessor getInstance()
	{
		// The SDK level cannot change while the process runs, so deciding once is enough.
		if (sInstance == null)
		{
			if (Build.VERSION.SDK_INT < 5)
			{
				sInstance = new ContactAccessorSdk3_4();
			}
			else
			{
				sInstance = new ContactAccessorSdk5();
			}
		}
		return sInstance;
	}

	/**
	 * Intent that lets the user pick a contact.
	 */
	public abstract Intent getPickContactIntent();

	/**
	 * Content URI of the contacts table.
	 */
	public abstract Uri getContactUri();

	/**
	 * Loads the contacts of contactData with their phone numbers; null when there are none.
	 */
	public abstract ArrayList<ContactInfo> loadContact(ContentResolver contentResolver, Uri contactData);
}
