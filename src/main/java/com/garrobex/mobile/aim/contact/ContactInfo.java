/*
 * Mutable holder for one contact's display name, phone number and id, filled in by the contact
 * accessors.
 */
package com.garrobex.mobile.aim.contact;

public class ContactInfo {
    private String mDisplayName;
    private String mPhoneNumber;
    /**
     * Defaults to 0. ContactAccessorSdk5 sets it and uses it to select phone rows;
     * ContactAccessorSdk3_4 never sets it.
     */
    private long mContactId;

    public void setDisplayName(String displayName) {
        this.mDisplayName = displayName;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    public void setContactId(long contactId) {
        this.mContactId = contactId;
    }

    public long getContactId() {
        return mContactId;
    }

}
