/*
 * Announces changes to a collection of lifestream activities and notifications. The type constants
 * name what changed, and the payload is a list of activities, optionally tagged with the user it
 * concerns. The one-argument constructor leaves the list null, so listeners must check
 * getActivities before iterating. No constructor fills the id-keyed map; a sender must call
 * setActivitiesById before listeners can look activities up by id.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LifestreamManagerEvent extends BaseEvent {

	public static final String NOTIFICATIONS_AVAILABLE = "notificationsAvailable";
	public static final String ACTIVITIES_AVAILABLE = "activitiesAvailable";
	public static final String ALL_NOTIFICATIONS_CLEARED = "allNotificationsCleared";
	public static final String ACTIVITY_REMOVED = "activityRemoved";
	public static final String NOTIFICATION_REMOVED = "notificationRemoved";

	public static final String ALL_ACTIVITIES_CLEARED = "allActivitiesCleared";
	public static final String ACTIVITIES_ADDED = "activitiesAdded";
	public static final String ACTIVITY_UPDATED = "activityUpdated";

	public static final String NOTIFICATIONS_ADDED = "notificationsAdded";

	public static final String INVITES_ADDED = "invitesAdded";

	private HashMap<String, LifestreamActivity> mActivitiesById;
	private List<LifestreamActivity> mActivities;
	/**
	 * Public and mutable; null unless a constructor taking specificUserId is used or a caller
	 * assigns it.
	 */
	public String mSpecificUserId;

	public LifestreamManagerEvent(String eventType) {
		super(eventType);
	}

	public LifestreamManagerEvent(String eventType, List<LifestreamActivity> activities) {
		super(eventType);

		mActivities = activities;
	}

	public LifestreamManagerEvent(String eventType, List<LifestreamActivity> activities, String specificUserId) {
		super(eventType);

		mActivities = activities;
		mSpecificUserId = specificUserId;
	}

	/**
	 * Wraps the single activity in a one-element list, matching the shape of the list
	 * constructors.
	 */
	public LifestreamManagerEvent(String eventType, LifestreamActivity activity, String specificUserId) {

		super(eventType);

		mActivities = new ArrayList<LifestreamActivity>(1);
		mActivities.add(activity);
		mSpecificUserId = specificUserId;

	}
	
	

	public List<LifestreamActivity> getActivities() {
		return mActivities;
	}

	public HashMap<String, LifestreamActivity> getActivitiesById() {
		return mActivitiesById;
	}

	/**
	 * Stores the caller's map itself, so later changes to it are visible through
	 * getActivitiesById.
	 */
	public void setActivitiesById(
			HashMap<String, LifestreamActivity> activitiesById) {
		this.mActivitiesById = activitiesById;
	}

}
