/*
 * Loads contacts through the legacy Contacts.People provider and supplies the matching pick intent
 * and base URI. loadContact works in two passes: one query turns every name row into a
 * ContactInfo, then one phone query per entry fills in a number. Every cursor is closed in a
 * finally block, so it is released even if reading it throws.
 */
package com.garrobex.mobile.aim.contact;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;

public class ContactAccessorSdk3_4 extends ContactAccessor {
    @SuppressWarnings("deprecation")
    @Override
    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, Contacts.People.CONTENT_URI);
    }

    @SuppressWarnings("deprecation")
    @Override
    public Uri getContactUri() {
        return Contacts.People.CONTENT_URI;
    }

    @SuppressWarnings("deprecation")
    @Override
    public ArrayList<ContactInfo> loadContact(ContentResolver contentResolver, Uri contactData) {
        ArrayList<ContactInfo> contactInfoList = null;

        Cursor nameCursor = contentResolver.query(contactData, new String[] {
            android.provider.Contacts.PeopleColumns.DISPLAY_NAME
        }, null, null, null);
        try {
            // When the name query returns no rows, the list is never created and the method
            // returns null rather than an empty list.
            if (nameCursor.moveToFirst()) {
                contactInfoList = new ArrayList<ContactInfo>();
                do {
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setDisplayName(nameCursor.getString(0));
                    contactInfoList.add(contactInfo);
                } while (nameCursor.moveToNext());
            }
        } finally {
            nameCursor.close();
        }

        // The phones sub-URI is appended to contactData itself on every pass. Sorting by isprimary
        // descending puts the primary number first, and only that first row is read. An entry with
        // no phone rows keeps a null number.
        for (int i = 0, size = contactInfoList != null ? contactInfoList.size() : 0; i < size; i++) {
            Uri phoneNumberData = Uri.withAppendedPath(contactData,
                android.provider.Contacts.People.Phones.CONTENT_DIRECTORY);
            Cursor phoneNumberCursor = contentResolver.query(phoneNumberData, new String[] {
                android.provider.Contacts.People.NUMBER
            }, null, null, "isprimary DESC");
            try {
                if (phoneNumberCursor.moveToFirst()) {
                    contactInfoList.get(i).setPhoneNumber(phoneNumberCursor.getString(0));
                }
            } finally {
                phoneNumberCursor.close();
            }
        }

        return contactInfoList;
    }
}
