/*
 * Holds a user's attributes (a friendly name, several phone numbers and a note) next to the User
 * they describe. The constructor takes only the User, so every attribute starts null until its
 * setter runs, and the type and status fields keep their defaults.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.User;

public class AttributeEvent extends BaseEvent
{
	private String friendly;
	private String smsNumber;
	private String workNumber;
	private String otherNumber;
	private String phoneNumber;
	private String note;
	/**
	 * Public as well as exposed through getUser and setUser, so callers may read or replace it
	 * directly.
	 */
	public User mUser;
	
	public AttributeEvent(User user){
		mUser = user;
	}
	
	public String getFriendly() {
		return friendly;
	}
	public void setFriendly(String friendly) {
		this.friendly = friendly;
	}
	public String getSmsNumber() {
		return smsNumber;
	}
	public void setSmsNumber(String smsNumber) {
		this.smsNumber = smsNumber;
	}
	public String getWorkNumber() {
		return workNumber;
	}
	public void setWorkNumber(String workNumber) {
		this.workNumber = workNumber;
	}
	public String getOtherNumber() {
		return otherNumber;
	}
	public void setOtherNumber(String otherNumber) {
		this.otherNumber = otherNumber;
	}
	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}
	public User getUser() {
		return mUser;
	}
	public void setUser(User mUser) {
		this.mUser = mUser;
	}
}
