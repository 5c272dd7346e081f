/*
 * Loads contacts through the ContactsContract provider and supplies the matching pick intent and
 * base URI. loadContact reads _ID and DISPLAY_NAME for every row into ContactInfo objects. It then
 * runs one Phone query per contact, selected by that contact's id. Both loops close their cursors
 * in finally blocks.
 */
package com.garrobex.mobile.aim.contact;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

public class ContactAccessorSdk5 extends ContactAccessor {
    @SuppressWarnings("deprecation")
    @Override
    public Intent getPickContactIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    }

    @Override
    public Uri getContactUri() {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    @Override
    public ArrayList<ContactInfo> loadContact(ContentResolver contentResolver, Uri contactData) {
        ArrayList<ContactInfo> contactInfoList = null;

        Cursor contactCursor = contentResolver.query(
                contactData,
                new String[]{ ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                null, null, null);
        try {
            // No rows leaves the list null, so callers receive null rather than an empty list, and
            // the second loop runs zero times.
            if (contactCursor.moveToFirst()) {
                contactInfoList = new ArrayList<ContactInfo>();
                do {
                    ContactInfo contactInfo = new ContactInfo();
                    contactInfo.setContactId(contactCursor.getLong(0));
                    contactInfo.setDisplayName(contactCursor.getString(1));
                    contactInfoList.add(contactInfo);
                } while (contactCursor.moveToNext());
            }
        } finally {
            contactCursor.close();
        }

        // The id is joined straight into the selection, so id 42 gives the CONTACT_ID column
        // followed by "=42". Ordering by IS_SUPER_PRIMARY descending puts the default number
        // first, and only that first row is kept. A contact with no phones keeps a null number.
        for (int i = 0, size = contactInfoList != null ? contactInfoList.size() : 0; i < size; i++) {
            // Query phone number
            Cursor phoneCursor = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ ContactsContract.CommonDataKinds.Phone.NUMBER },
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactInfoList.get(i).getContactId(),
                    null, ContactsContract.Data.IS_SUPER_PRIMARY + " DESC");
            try {
                if (phoneCursor.moveToFirst()) {
                    contactInfoList.get(i).setPhoneNumber(phoneCursor.getString(0));
                }
            } finally {
                phoneCursor.close();
            }
        }

        return contactInfoList;
    }

}
