/*
 * Describes buddy-list activity with the affected User, Group and BuddyList: a whole list
 * received, a buddy or group being added, removed or renamed, or a sort change. The full
 * constructor also records the status triple, derives success from a status of exactly 200, and
 * keeps the event payload after passing it through AIMUtils.convertJSONObject. The shorter
 * constructors leave the status at zero and mSucceeded false, so getSucceeded reports failure
 * unless setSucceeded is called.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.data.Group;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.utils.AIMUtils;

import org.json.JSONObject;

public class BuddyListEvent extends BaseEvent
{
	/**
	 * The ...ING names mark pending operations and the ..._RESULT names their outcomes.
	 * BUDDY_REMOVE_RESULT's value is "buddyRemoved" and BUDDY_RENAMING_RESULT's is
	 * "buddyEditResult", so compare against the constants, not their names.
	 */
	public static final String LIST_RECEIVED = "buddyListReceived";
	public static final String BUDDY_ADDING = "buddyAdding";
	public static final String BUDDY_ADD_RESULT = "buddyAddResult";
	public static final String BUDDY_REMOVING = "buddyRemoving";
	public static final String BUDDY_REMOVE_RESULT = "buddyRemoved";
	public static final String GROUP_ADDING = "groupAdding";
	public static final String GROUP_REMOVING = "groupRemoving";
	public static final String GROUP_ADD_RESULT = "groupAddResult";
	public static final String GROUP_REMOVE_RESULT = "groupRemoveResult";
	public static final String GROUP_RENAMING = "groupRenaming";
	public static final String GROUP_RENAME_RESULT = "groupRenameResult";
	public static final String BUDDY_RENAMING_RESULT = "buddyEditResult";
	public static final String BUDDYLIST_SORT_CHANGED = "buddylistSortChanged";
	public static final String BUDDYLIST_DATA_READY = "buddylistDataReady";

	protected User mBuddy;
	protected Group mGroup;
	/**
	 * Filled only through setOldGroup; no constructor sets it, the authorization message or the
	 * pre-authorized flag.
	 */
	protected Group mOldGroup;
	protected String mAuthorizationMsg;
	protected Boolean mPreAuthorized;
	protected BuddyList mBuddyList;
	private boolean mSucceeded;
	private JSONObject mEventData;

	public BuddyListEvent(String type)
	{
		super(type);
	}

	public BuddyListEvent(String type, User buddy, Group group, BuddyList buddyList)
	{
		super(type);
		mBuddy = buddy;
		mGroup = group;
		mBuddyList = buddyList;
	}

	public BuddyListEvent(String type, User buddy, Group group, BuddyList buddyList, int statusCode, String statusText, int statusDetailCode, JSONObject eventData)
	{
		super(type, statusCode, statusText, statusDetailCode);
		mBuddy = buddy;
		mGroup = group;
		mBuddyList = buddyList;
		// Any status other than 200, such as 201 or 204, counts as failure here.
		setSucceeded(mStatusCode == 200);
		mEventData = AIMUtils.convertJSONObject(eventData);
	}

	public User getBuddy()
	{
		return mBuddy;
	}

	public void setBuddy(User buddy)
	{
		mBuddy = buddy;
	}

	public Group getGroup()
	{
		return mGroup;
	}

	public void setGroup(Group group)
	{
		mGroup = group;
	}

	public Group getOldGroup()
	{
		return mOldGroup;
	}

	public void setOldGroup(Group oldGroup)
	{
		mOldGroup = oldGroup;
	}

	public String getAuthorizationMsg()
	{
		return mAuthorizationMsg;
	}

	public void setAuthorizationMsg(String authorizationMsg)
	{
		mAuthorizationMsg = authorizationMsg;
	}

	public Boolean getPreAuthorized()
	{
		return mPreAuthorized;
	}

	public void setPreAuthorized(Boolean preAuthorized)
	{
		mPreAuthorized = preAuthorized;
	}

	public BuddyList getBuddyList()
	{
		return mBuddyList;
	}

	public void setBuddyList(BuddyList buddyList)
	{
		mBuddyList = buddyList;
	}
	
	public void setSucceeded(boolean succeeded) {
	    mSucceeded = succeeded;
	}
	
	public boolean getSucceeded() {
	    return mSucceeded;
	}

	public JSONObject getEventData()
	{
		return mEventData;
	}
}
