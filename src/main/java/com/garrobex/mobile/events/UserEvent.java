/*
 * Reports a change to a User, such as a status message, presence state or own-info update, with
 * optional status values passed to BaseEvent. The User and the list of status media ids can be
 * replaced after construction through setters, and the list is stored as the same reference, not
 * copied.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.User;

import java.util.List;

/**
 * User event
 */
public class UserEvent extends BaseEvent {

    public static final String STATUS_MSG_UPDATE_RESULT = "statusMsgUpdateResult";
    public static final String PRESENCE_STATE_UPDATE_RESULT = "presenceStateUpdateResult";
    public static final String BUDDY_PRESENCE_RESULT = "buddyPresenceResult";
    public static final String MY_INFO_UPDATED = "myInfoUpdateResult";
    public static final String BUDDY_PRESENCE_UPDATED = "buddyPresenceUpdated";
    public static final String STATUS_MSG_UPDATING = "statusMsgUpdating";
    public static final String PRESENCE_STATE_UPDATING = "presenceStateUpdating";

    private User mUser;
    private List<String> mStatusMediaIds;

    /**
	 * Default constructor
	 */
	public UserEvent() {
		// Passes a null type to BaseEvent; mUser stays null until setUser is called.
		super(null);
	}

	public UserEvent(String type, User user) {
		super(type); 
		mUser = user;
	}
	
	public UserEvent(String type, User user, int statusCode, String statusText, int statusDetailCode) {
		super(type, statusCode, statusText, statusDetailCode);
		mUser = user;
	}

	public List<String> getStatusMediaIds() {
		return mStatusMediaIds;
	}

	public void setStatusMediaIds(List<String> statusMediaIds) {
		mStatusMediaIds = statusMediaIds;
	}

	public User getUser() {
		return mUser;
	}

	public void setUser(User user) {
		mUser = user;
	}

}
