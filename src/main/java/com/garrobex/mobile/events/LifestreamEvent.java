/*
 * Wraps lifestream results for listeners: user details, a list of activities, the locations those
 * activities point to, service capabilities, paging values and several flags. Most constructors
 * take ready-made objects. The JSONObject constructor parses a server response and chooses by
 * event type: USER_DETAIL_RECEIVED reads service capabilities, and every other type reads
 * activities, locations and flags. During that parse each location is attached to each activity
 * whose location id matches it. Routing, the search query, the related activity and push settings
 * are filled in by setters after construction.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.data.lifestream.LifestreamMyInfo;
import com.garrobex.mobile.data.lifestream.LifestreamSearchQuery;
import com.garrobex.mobile.data.lifestream.LifestreamServiceCapabilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamEvent extends BaseEvent
{
	public static final String USER_LIFESTREAM_GETTING = "userLifestreamGetting";
	public static final String AGGREGATED_GETTING = "aggregatedGetting";
	public static final String LOCATION_LIFESTREAM_GETTING = "locationLifestreamGetting";
	public static final String SINGLE_LIFESTREAM_GETTING = "singleLifestreamGetting";
	public static final String GET_USER_LIFESTREAM_RESULT = "getUserLifestreamResult";
	public static final String GET_AGGREGATED_RESULT = "getAggregatedResult";
	public static final String GET_LOCATION_LIFESTREAM_RESULT = "getLocationLifestreamResult";
	public static final String GET_SINGLE_LIFESTREAM_RESULT = "getSingleLifestreamResult";
	public static final String ACTIVITIES_ADDED = "activitiesAdded";
	public static final String USER_DETAIL_RECEIVED = "userDetailReceived";
	public static final String MYINFORECEIVED = "myInfoReceived";
	public static final String PREFERENCE_SETTING = "preferenceSetting";
	public static final String PREFERENCE_SETTING_RESULT = "preferenceSettingResult";
	public static final String SET_NOTIFICATION_TIMESTAMP_RESULT = "setNotificationTimestampResult";
	public static final String NOTIFICATION_TIMESTAMP_SETTING = "notificationTimestampSetting";
	public static final String MYINFO_GETTING = "myInfoGetting";
	public static final String SEARCH_RESULT = "searchResult";
	public static final String ACTIVITY_RECEIVED = "activityReceived";
	public static final String ACTIVITY_DELETED = "activityDeleted";
	public static final String NOTIFICATIONS_ADDED = "notificationsAdded";
	public static final String NOTIFICATIONS_GETTING = "notificationsGetting";
	public static final String NOTIFICATIONS_RECEIVED = "notificationsReceived";

	private List<LifestreamActivity> mActivities;
	private List<LifestreamLocation> mLocations;
	private LifestreamMyInfo mUserDetails;
	private List<LifestreamServiceCapabilities> mServiceCapabilities;
	private String mService;
	private boolean mPushStatus;

	/**
	 * Set only by setHideFTUX, so it is true only when a caller changed mHideFTUX after
	 * construction.
	 */
	private boolean mUpdateFTUX;
	private boolean mHideFTUX;
	private boolean mFirstTimeUser;

	private String mRelatedActivityOwner;
	private LifestreamActivity mRelatedActivity;
    private LifestreamSearchQuery mSearchQuery;
    private String[] mRouting;
    private boolean mIsMore;
    private int mTotalResults;
    
	private final static String ACTIVITIES = "activities";
	private final static String LOCATIONS = "locations";
	private final static String FIRST_TIME_USER = "firstTimeUser";
	private final static String HIDE_FTUX = "hideFTUX";
	private final static String SERVICES = "services";
	private final static String USER_DETAILS = "userDetails";
	private final static String SERVICE_WITH_PUSH = "servicesWithPush";
	private final static String IS_MORE = "isMore";
	private final static String TOTAL_RESULTS = "totalResults";

	/**
	 * The raw JSON array taken from the response. It is null when the key is absent, and for
	 * USER_DETAIL_RECEIVED events.
	 */
	JSONArray mServicesWithPush;

	/**
	 * Leaves the type to BaseEvent's no-argument constructor and every field of this class at
	 * null, false or 0.
	 */
	public LifestreamEvent() {}

	public LifestreamEvent(String type, LifestreamMyInfo userDetails)
	{
		super(type);
		mUserDetails = userDetails;
	}

	/**
	 * Puts the single activity into a new one-element list, so getActivities returns a list here
	 * just as it does for the list constructor.
	 */
	public LifestreamEvent(String type, LifestreamActivity activity)
	{
		super(type);
		mActivities = new ArrayList<LifestreamActivity>();
		mActivities.add(activity);
	}

	/**
	 * Stores the caller's list reference without copying it, so later changes to that list show
	 * through getActivities.
	 */
	public LifestreamEvent(String type, List<LifestreamActivity> activities)
	{
		super(type);
		mActivities = activities;
	}

	public LifestreamEvent(String type, JSONObject data) throws JSONException
	{
		super(type);

		// For user detail events only the services array under userDetails is read. Activities,
		// locations and flags stay unset, so getActivities returns null for this type.
		if (type.equals(USER_DETAIL_RECEIVED))
        {
			JSONObject userDetails = data.optJSONObject(USER_DETAILS);
			
			if (userDetails != null)
			{
	            JSONArray userServiceCapabilities = userDetails.optJSONArray(SERVICES);
	
	            if (userServiceCapabilities != null)
	            {
	            	// In a newly built object this field is null at this point, so a new list is
	            	// created here.
	            	if (mServiceCapabilities == null)
	            		mServiceCapabilities = new ArrayList<LifestreamServiceCapabilities>();
	            	
	                for (int i=0; i < userServiceCapabilities.length(); i++)
	                {
	                    // Casts each element to JSONObject directly, so an element that is not an
	                    // object raises ClassCastException rather than JSONException.
	                    LifestreamServiceCapabilities lsc = new LifestreamServiceCapabilities((JSONObject)userServiceCapabilities.get(i));
	                    mServiceCapabilities.add(lsc);
	                }	            
	            }
			}
        }
		else
		{
			// Every type other than USER_DETAIL_RECEIVED takes this branch, so all the other event
			// types parse the same keys.
			JSONArray activities = data.optJSONArray(ACTIVITIES);
			
			if (activities != null) {
				int len = activities.length();
				
				mActivities = new ArrayList<LifestreamActivity>(len);
	
				for (int i = 0; i < len; i++)
				{
					LifestreamActivity activity = new LifestreamActivity(activities.getJSONObject(i));
					mActivities.add(activity);
				}
			}
			else
			{
				// A missing activities key gives an empty list rather than null, so the location
				// linking below can iterate it without a null check.
				mActivities = new ArrayList<LifestreamActivity>();
			}
			
			JSONArray locations = data.optJSONArray(LOCATIONS);

			if (locations != null) {
				int length = locations.length();
				
				mLocations = new ArrayList<LifestreamLocation>(length);

				for (int i = 0; i < length; i++) {
					LifestreamLocation location = new LifestreamLocation(locations.getJSONObject(i));
					mLocations.add(location);

					// A location without an id is still added to mLocations but is linked to no
					// activity.
					if (location.getId() != null) {
						// Scans every activity for each location. For example, 20 locations and 50
						// activities make 1000 comparisons. If two locations share an id, the
						// later one is the one left attached.
						Iterator<LifestreamActivity> itr = mActivities.iterator();
						while (itr.hasNext()) {
							LifestreamActivity activity = itr.next();
							if (activity.getLocationId() != null) {
								if (activity.getLocationId().equals(location.getId())) {
									activity.setLocation(location);
								}
							}
						}
					}
				}
			}

			// optBoolean and optInt return false and 0 for a missing or unreadable key, so absent
			// flags read as false and totalResults as 0.
			mHideFTUX = data.optBoolean(HIDE_FTUX);
			mFirstTimeUser = data.optBoolean(FIRST_TIME_USER);
			mServicesWithPush = data.optJSONArray(SERVICE_WITH_PUSH);
			mIsMore = data.optBoolean(IS_MORE);
			mTotalResults = data.optInt(TOTAL_RESULTS);
		}
	}

	public List<LifestreamActivity> getActivities()
	{
		return mActivities;
	}

	public List<LifestreamLocation> getLocations() {
		return mLocations;
	}

	public List<LifestreamServiceCapabilities> getServiceCapabilites()
	{
		return mServiceCapabilities;
	}

	public boolean isHideFTUX()
	{
		return mHideFTUX;
	}

	public boolean isFirstTimeUser()
	{
		return mFirstTimeUser;
	}

	public LifestreamMyInfo getUserDetails()
	{
		return mUserDetails;
	}

	public LifestreamActivity getRelatedActivity()
	{
		return mRelatedActivity;
	}

	public void setRelatedActivity(LifestreamActivity relatedActivity)
	{
		mRelatedActivity = relatedActivity;
	}

	public LifestreamSearchQuery getSearchQuery()
	{
		return mSearchQuery;
	}

	public void setSearchQuery(LifestreamSearchQuery searchQuery)
	{
		mSearchQuery = searchQuery;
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
	 * Also sets mUpdateFTUX, which lets isUpdateFTUX tell a value set by a caller from one parsed
	 * in the constructor.
	 */
	public void setHideFTUX(boolean hideFTUX) {
		mHideFTUX = hideFTUX;
		mUpdateFTUX = true;
	}

	public String[] getRouting() {
		return mRouting;
	}
	
	/**
	 * Replaces the routing with a new array holding each element's string. An empty JSON array
	 * gives a zero-length routing array.
	 */
	public void setRouting(JSONArray routing) throws JSONException {
		int len = routing.length();
		mRouting = new String[len];
		for (int i=0; i < len; i++) {
			mRouting[i] = routing.getString(i);
		}
	}
	
	/**
	 * Wraps the single route in a one-element array, so getRouting returns an array after either
	 * setter.
	 */
	public void setRouting(String routing) {
		mRouting = new String[1];
		mRouting[0] = routing;
	}

	/**
	 * Read from the isMore key; false when the key was missing or the event was not built from
	 * JSON.
	 */
	public boolean isMore()
	{
		return mIsMore;
	}
    
	public int getTotalResults()
	{
		return mTotalResults;
	}
}
