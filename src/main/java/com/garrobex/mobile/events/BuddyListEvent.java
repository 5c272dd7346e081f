/*
 * Event for buddy list loading and for adding, removing or renaming buddies and groups, identified
 * by one of the type strings declared here. It carries the affected User and Group and the whole
 * BuddyList; the previous group, a pre-authorization flag and an authorization message are filled
 * only through setters. Success is derived from the status code when one is supplied.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.BuddyList;
import com.garrobex.mobile.data.Group;
import com.garrobex.mobile.data.User;

public class BuddyListEvent extends BaseEvent {

	/**
	 * The texts of BUDDY_REMOVE_RESULT ("buddyRemoved") and BUDDY_RENAMING_RESULT
	 * ("buddyEditResult") do not follow the constant names, so match on the fields, not on guessed
	 * strings.
	 */
	public static final String LIST_RECEIVED  = "buddyListReceived";
    public static final String BUDDYLIST_DATA_READY = "buddylistDataReady";

	public static final String BUDDY_ADDING = "buddyAdding";
	public static final String BUDDY_ADD_RESULT = "buddyAddResult";

	public static final String BUDDY_REMOVING = "buddyRemoving";
	public static final String BUDDY_REMOVE_RESULT = "buddyRemoved";

	public static final String BUDDY_RENAMING_RESULT = "buddyEditResult";

	public static final String GROUP_ADDING = "groupAdding";
	public static final String GROUP_ADD_RESULT = "groupAddResult";

	public static final String GROUP_REMOVING  = "groupRemoving";
	public static final String GROUP_REMOVE_RESULT  = "groupRemoveResult";

	public static final String GROUP_RENAMING  = "groupRenaming";
	public static final String GROUP_RENAME_RESULT  = "groupRenameResult";

	protected User mBuddy;
	protected Group mGroup;
	protected Group mOldGroup;
	/**
	 * Boxed Boolean: it is null until setPreAuthorized is called, which keeps "not given" apart
	 * from false.
	 */
	protected Boolean mPreAuthorized;
	protected String mAuthorizationMsg;
	protected BuddyList mBuddyList;
	private boolean mSucceeded;

	public BuddyListEvent(String type){
		super(type);
	}
	
	/**
	 * Status fields stay 0 or null here, so mSucceeded stays false unless setSucceeded is called.
	 */
	public BuddyListEvent(String type, User buddy, Group group, BuddyList buddyList){
		super(type);
		mBuddy = buddy;
		mGroup = group;
		mBuddyList = buddyList;
	}

	public BuddyListEvent(String type, User buddy, Group group, BuddyList buddyList,
			int statusCode, String statusText, int statusDetailCode){
		super(type, statusCode, statusText, statusDetailCode);						
		mBuddy = buddy;
		mGroup = group;
		mBuddyList = buddyList;
		// Only a status code of exactly 200 counts as success; 0, 201 or any other value gives
		// false. setSucceeded can still overwrite the result later.
		setSucceeded(mStatusCode == 200 ? true : false);
	}

	public User getBuddy() {
		return mBuddy;
	}

	public void setBuddy(User buddy) {
		this.mBuddy = buddy;
	}

	public Group getGroup() {
		return mGroup;
	}

	public void setGroup(Group group) {
		this.mGroup = group;
	}

	public Group getOldGroup() {
		return mOldGroup;
	}

	public void setOldGroup(Group oldGroup) {
		this.mOldGroup = oldGroup;
	}

	public String getAuthorizationMsg() {
		return mAuthorizationMsg;
	}

	public void setAuthorizationMsg(String authorizationMsg) {
		this.mAuthorizationMsg = authorizationMsg;
	}

	public Boolean getPreAuthorized() {
		return mPreAuthorized;
	}

	public void setPreAuthorized(Boolean preAuthorized) {
		this.mPreAuthorized = preAuthorized;
	}

	public BuddyList getBuddyList() {
		return mBuddyList;
	}

	public void setBuddyList(BuddyList buddyList) {
		this.mBuddyList = buddyList;
	}

	public void setSucceeded(boolean succeeded) {
		mSucceeded  = succeeded;
	}
	
	public boolean getSucceeded() {
		return mSucceeded;
	}
}
