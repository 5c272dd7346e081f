/*
 * Mutable event bundling a User with contact attributes: phone, other, work and SMS numbers, a
 * note and a friendly name. Only the user comes from the constructor, so type and status keep
 * their defaults (null and 0) and every attribute stays null until its setter is called.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.User;

public class AttributeEvent extends BaseEvent{

	private String mPhoneNumber;
	private	String mOtherNumber;
	private	String mWorkNumber;
	private	String mSmsNumber;
	private	String mNote;
	private	String mFriendly;
	
	/**
	 * Also public, so it can be read or replaced directly as well as through getUser and setUser.
	 */
	public User mUser;
	
	public AttributeEvent(User user) {
		super();
		mUser = user;
	}

	public String getFriendly() {
		return mFriendly;
	}

	public void setFriendly(String friendly) {
		this.mFriendly = friendly;
	}


	public String getSmsNumber() {
		return mSmsNumber;
	}

	public void setSmsNumber(String smsNumber) {
		this.mSmsNumber = smsNumber;
	}

	public String getWorkNumber() {
		return mWorkNumber;
	}

	public void setWorkNumber(String workNumber) {
		this.mWorkNumber = workNumber;
	}
	
	public String getOtherNumber() {
		return mOtherNumber;
	}

	public void setOtherNumber(String otherNumber) {
		this.mOtherNumber = otherNumber;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.mPhoneNumber = phoneNumber;
	}

	public String getNote() {
		return mNote;
	}

	public void setNote(String note) {
		this.mNote = note;
	}
	
	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		this.mUser = user;
	}
	
}
