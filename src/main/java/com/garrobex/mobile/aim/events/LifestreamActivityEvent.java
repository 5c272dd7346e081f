/*
 * Carries one LifestreamActivity with an event type, taken from the constants below, plus details
 * set after construction: the activity's owner, an update type, a source, a routing list and a
 * related like count. Only the activity is fixed by the constructor, and every other field stays
 * null or zero until its setter runs. setRouting turns a JSONArray into a plain String array, so
 * readers of getRouting need no org.json handling.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.aim.data.lifestream.LifestreamActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class LifestreamActivityEvent extends BaseEvent {

	public static final String ACTIVITY_GETTING =  "activityGetting";
	public static final String ADD_LIKE_RESULT = "addLikeResult";
	public static final String DELETE_LIKE_RESULT = "deleteLikeResult";  
	public static final String ADD_COMMENT_RESULT = "addCommentResult";
	public static final String DELETE_COMMENT_RESULT = "deleteCommentResult";
	public static final String DELETE_ACTIVITY_RESULT = "deleteActivityResult";
	public static final String RETWEET_ACTIVITY_RESULT = "retweetActivityResult";
	public static final String LIKE_ADDING = "likeAdding";
	public static final String LIKE_DELETING = "likeDeleting";
	public static final String COMMENT_ADDING = "commentAdding";
	public static final String COMMENT_DELETING = "commentDeleting";
	public static final String ACTIVITY_DELETING = "actvityDeleting";
	public static final String ACTIVITY_RETWEETING = "activityRetweeting";
	public static final String ACTIVITY_UPDATED = "activityUpdated";

	private LifestreamActivity mActivity;
	private String mActivityOwner;
	private String mUpdateType;
	private String mSource;
	/**
	 * Null until setRouting runs.
	 */
	private String []mRouting;
	/**
	 * Zero unless setRelatedLikeCount is called.
	 */
	private int mRelatedLikeCount;
	
	public LifestreamActivityEvent(String eventType, LifestreamActivity activity) {

		super(eventType);

		mActivity = activity;
	}
	
	public LifestreamActivity getActivity() {
		return mActivity;
	}

	public String getActivityOwner() {
		return mActivityOwner;
	}

	public void setActivityOwner(String activityOwner) {
		mActivityOwner = activityOwner;
	}

	public int getRelatedLikeCount() {
		return mRelatedLikeCount;
	}

	public String getUpdateType() {
		return mUpdateType;
	}

	public String getSource() {
		return mSource;
	}
	
	public void setUpdateType(String updateType) {
		mUpdateType = updateType;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public String[] getRouting() {
		return mRouting;
	}
	
	/**
	 * Replaces the array wholesale with one of the JSON array's length, so ["a","b"] gives a
	 * two-element array. If getString throws partway, mRouting is left holding the new, partly
	 * filled array.
	 */
	public void setRouting(JSONArray routing) throws JSONException {
		
		int size = routing.length();
		mRouting = new String[size];
		
		for (int i = 0; i < size; i++) {
			mRouting[i] = routing.getString(i);	
		}
	}
	
	public void setRelatedLikeCount(int relatedLikeCount) {
		mRelatedLikeCount = relatedLikeCount;
	}	
}
