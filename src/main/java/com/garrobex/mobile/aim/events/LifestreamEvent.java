/*
 * Wraps lifestream results for listeners: a list of activities, plus paging and first-time-user
 * flags parsed from a JSON reply, or activities handed in directly. The JSON constructor picks its
 * branch from the event type. GET_ACTIVITY_RESULT reads a single "activity" object,
 * USER_DETAIL_RECEIVED keeps nothing, and every other type reads an "activities" array plus flags.
 * Related-activity, service, push and routing fields are filled afterwards through setters.
 * setHideFTUX also raises the update-FTUX flag, so isUpdateFTUX tells an explicitly set hide flag
 * from a parsed one.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamEvent extends BaseEvent {

	public static final String GET_LOCATION_LIFESTREAM_RESULT = "getLocationLifestreamResult";
	public static final String GET_USER_LIFESTREAM_RESULT = "getUserLifestreamResult";
	public static final String GET_SINGLE_LIFESTREAM_RESULT = "getSingleLifestreamResult";
	public static final String GET_ACTIVITY_RESULT = "getActivityResult";
	public static final String	GET_AGGREGATED_RESULT = "getAggregatedResult";
	public static final String LOCATION_LIFESTREAM_GETTING = "locationLifestreamGetting";
	public static final String USER_LIFESTREAM_GETTING = "userLifestreamGetting";
	public static final String SINGLE_LIFESTREAM_GETTING = "singleLifestreamGetting";
	public static final String ACTIVITY_GETTING = "activityGetting";
	public static final String AGGREGATED_GETTING = "aggregatedGetting";

	public static final String ACTIVITIES_ADDED = "activitiesAdded";
	public static final String USER_DETAIL_RECEIVED = "userDetailReceived";
	
	public static final String ACTIVITY_DELETED = "activityDeleted";
	public static final String ACTIVITY_RECEIVED = "activityReceived";
	
	public static final String NOTIFICATIONS_GETTING = "notificationsGetting";
	public static final String NOTIFICATIONS_RECEIVED = "notificationsReceived";
	public static final String NOTIFICATIONS_ADDED = "notificationsAdded";
	public static final String NOTIFICATION_TIMESTAMP_SETTING = "notificationTimestampSetting";
	public static final String SET_NOTIFICATION_TIMESTAMP_RESULT = "setNotificationTimestampResult";
	public static final String HEY_GET_NOTIFICATIONS_RESULT = "heyGetNotificationsResult";
	public static final String HEY_GET_UNREAD_NOTIFICATIONS_RESULT = "heyGetUnreadNotificationsResult";
	public static final String PREFERENCE_SETTING = "preferenceSetting";
	public static final String PREFERENCE_SETTING_RESULT = "preferenceSettingResult";
	
	public static final String SEARCH_RESULT = "searchResult";

	public static final String MYINFO_GETTING = "myInfoGetting";
	public static final String MYINFORECEIVED = "myInfoReceived";

	private static final String ACTIVITIES = "activities";
	private static final String LOCATIONS = "locations";

	private static final String HIDE_FTUX = "hideFTUX";
	private static final String FIRST_TIME_USER = "firstTimeUser";
	private static final String SERVICE_WITH_PUSH = "servicesWithPush";
	private static final String TOTAL_RESULTS = "totalResults";
	private static final String IS_MORE = "isMore";
	
	private static final String USER_DETAILS ="userDetails";
	private static final String SERVICES = "services";
	
	private boolean mHideFTUX;
	private boolean mFirstTimeUser;
	/**
	 * Package-private, and null when the reply has no servicesWithPush array.
	 */
	JSONArray mServicesWithPush;
	/**
	 * Null after the no-argument constructor. The JSON constructor also leaves it null for
	 * USER_DETAIL_RECEIVED, and for GET_ACTIVITY_RESULT with a null result.
	 */
	private List<LifestreamActivity>mActivities;
	private boolean mIsMore;
	private int mTotalResults;
	private String []mRouting; 
	private LifestreamActivity mRelatedActivity;
	private String mRelatedActivityOwner;
	private String mService;
	private boolean mPushStatus;
	/**
	 * Set only by setHideFTUX; the JSON constructor never touches it.
	 */
	private boolean mUpdateFTUX;
	
	
	/**
	 * Leaves every field at its default, including a null activity list.
	 */
	public LifestreamEvent () {}
	
	/**
	 * Wraps the single activity in a new one-element list, so getActivities has the same shape as
	 * for bulk results.
	 */
	public LifestreamEvent(String eventType, LifestreamActivity activity) {
		super(eventType);
		
		mActivities = new ArrayList<LifestreamActivity>();
		mActivities.add(activity);
	}
	
	/**
	 * Stores the caller's list itself, so later changes to it show through getActivities.
	 */
	public LifestreamEvent(String eventType, List <LifestreamActivity> activities) {
		super(eventType);
		
		mActivities = activities;
	}

	
	/**
	 * Throws JSONException when a required value is absent or malformed, for example a
	 * GET_ACTIVITY_RESULT reply without an "activity" object, or an "activities" entry that is not
	 * an object.
	 */
	public LifestreamEvent(String eventType, JSONObject result) throws JSONException {
		
		super(eventType);
		
		if (eventType.equals(GET_ACTIVITY_RESULT)) {
			
			// A null result is tolerated only in this branch; the other branches dereference it
			// directly.
			if (result != null) {
				LifestreamActivity activity = new LifestreamActivity(result.getJSONObject("activity"));
				mActivities = new ArrayList<LifestreamActivity>(1);
				mActivities.add(activity);
			}
		} else if (eventType.equals(USER_DETAIL_RECEIVED)) {
			
			JSONObject item = result.optJSONObject(USER_DETAILS);
			
			if (item != null) {
				item.optJSONArray(SERVICES);
			}
		} else {
			// Any event type not matched above is parsed as a list reply.
			JSONArray activities = result.optJSONArray(ACTIVITIES);

			if (activities != null) {
				int size = activities.length();
				mActivities = new ArrayList<LifestreamActivity>(size);

				for (int i = 0; i< size; i++) {
					LifestreamActivity activity = new LifestreamActivity(activities.getJSONObject(i));
					mActivities.add(activity);
				}
			} else {
				// A missing array yields an empty list rather than null, so list replies always
				// give a non-null getActivities.
				mActivities = new ArrayList<LifestreamActivity>();
			}
			
			result.optJSONArray(LOCATIONS);
			
			// optBoolean and optInt return false and 0 for absent keys. A bare {} reply therefore
			// gives hideFTUX false, isMore false and zero total results.
			mHideFTUX = result.optBoolean(HIDE_FTUX);
			mFirstTimeUser = result.optBoolean(FIRST_TIME_USER);

			mServicesWithPush = result.optJSONArray(SERVICE_WITH_PUSH);
			mIsMore = result.optBoolean(IS_MORE);
			mTotalResults = result.optInt(TOTAL_RESULTS);
		}
	}

	public List<LifestreamActivity> getActivities() {
		return mActivities;
	}

	public boolean isHideFTUX() {
		return mHideFTUX;
	}

	public boolean isFirstTimeUser() {
		return mFirstTimeUser;
	}
	
	public LifestreamActivity getRelatedActivity() {
		return mRelatedActivity;
	}

	public void setRelatedActivity(LifestreamActivity relatedActivity) {
		mRelatedActivity = relatedActivity;
	}

	public String getRelatedActivityOwner() {
		return mRelatedActivityOwner;
	}

	public void setRelatedActivityOwner(String relatedActivityOwner) {
		mRelatedActivityOwner = relatedActivityOwner;
	}	
	
	public JSONArray getServicesWithPush() {
		return mServicesWithPush;
	}

	public boolean isUpdateFTUX() {
		return mUpdateFTUX;
	}

	public String getService() {
		return mService;
	}
	
	public void setService(String service) {
		mService = service;
	}
	
	public boolean isPushStatus() {
		return mPushStatus;
	}

	public void setPushStatus(boolean pushStatus) {
		mPushStatus = pushStatus;
	}
	
	/**
	 * Unlike the value parsed from a reply, setting it here also marks the FTUX state as updated.
	 */
	public void setHideFTUX(boolean hideFTUX) {
		mHideFTUX = hideFTUX;
		mUpdateFTUX = true;
	}
	
	public String[] getRouting() {
		return mRouting;
	}
	
	/**
	 * Copies each element with getString into a new array of equal length, replacing any earlier
	 * routing.
	 */
	public void setRouting(JSONArray routing) throws JSONException {
		
		int size = routing.length();
		mRouting = new String[size];
		
		for (int i = 0; i < size; i++) {
			mRouting[i] = routing.getString(i);	
		}
	}
	
	/**
	 * Stores a single destination as a one-element array.
	 */
	public void setRouting(String routing) {
		mRouting = new String[1];
		mRouting[0] = routing;
	}

	public boolean isMore() {
		return mIsMore;
	}

	public int getTotalResults() {
		return mTotalResults;
	}
}
