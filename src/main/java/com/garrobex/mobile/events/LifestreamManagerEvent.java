/*
 * Notifies listeners of changes to stored lifestream activities and notifications: additions,
 * updates, removals, clears and availability. An event can carry a list of activities, optionally
 * tied to one user through mSpecificUserId. A map of activities keyed by id can be attached with
 * setActivitiesById after construction.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LifestreamManagerEvent extends BaseEvent
{
	public static final String NOTIFICATIONS_AVAILABLE = "notificationsAvailable";
	public static final String INVITES_ADDED = "invitesAdded";
	public static final String NOTIFICATIONS_ADDED = "notificationsAdded";
	public static final String NOTIFICATION_REMOVED = "notificationRemoved";
	public static final String ACTIVITIES_AVAILABLE = "activitiesAvailable";
	public static final String ACTIVITIES_ADDED = "activitiesAdded";
	public static final String ACTIVITY_UPDATED = "activityUpdated";
	public static final String ACTIVITY_REMOVED = "activityRemoved";
	public static final String ALL_ACTIVITIES_CLEARED = "allActivitiesCleared";
	public static final String ALL_NOTIFICATIONS_CLEARED = "allNotificationsCleared";
	
	/**
	 * Public, and set only by the two three-argument constructors. It is null for events built any
	 * other way.
	 */
	public String mSpecificUserId;
	private List<LifestreamActivity> mActivities;
	private HashMap<String, LifestreamActivity> mActivitiesById;

	/**
	 * Carries no activities, so getActivities and getActivitiesById both return null.
	 */
	public LifestreamManagerEvent(String type)
	{
		super(type);
	}

	/**
	 * Keeps the caller's list reference rather than copying it.
	 */
	public LifestreamManagerEvent(String type, List<LifestreamActivity> activities)
	{
		super(type);
		mActivities = activities;
	}
	
	public LifestreamManagerEvent(String type, List<LifestreamActivity> activities, String specificUserId)
	{
		super(type);
		mActivities = activities;
		mSpecificUserId = specificUserId;
	}

	/**
	 * Puts the single activity into a new one-element list, so listeners read activities the same
	 * way as with the list constructors.
	 */
	public LifestreamManagerEvent(String type, LifestreamActivity activity, String specificUserId)
	{
		super(type);
		mActivities = new ArrayList<LifestreamActivity>(1);
		mActivities.add(activity);
		mSpecificUserId = specificUserId;
	}

	public List<LifestreamActivity> getActivities()
	{
		return mActivities;
	}
	
	public HashMap<String, LifestreamActivity> getActivitiesById() {
		return mActivitiesById;
	}

	public void setActivitiesById(HashMap<String, LifestreamActivity> activitiesById) {
		mActivitiesById = activitiesById;
	}
}
