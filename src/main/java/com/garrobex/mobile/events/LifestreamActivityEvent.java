/*
 * Carries one lifestream activity through the event system, together with optional context that
 * callers set after construction: routing strings, a source, an update type, a related like count,
 * a related comment and the activity owner. The constructor fixes only the event type and the
 * activity. Every other field stays null or 0 until its setter runs, so listeners must allow for
 * unset values. The string constants name the event types for getting, deleting, retweeting,
 * commenting on and liking an activity.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.data.lifestream.LifestreamActivity;
import com.garrobex.mobile.data.lifestream.LifestreamComment;

import org.json.JSONArray;
import org.json.JSONException;

public class LifestreamActivityEvent extends BaseEvent {
	public static final String ACTIVITY_UPDATED = "activityUpdated";
	public static final String GET_ACTIVITY_RESULT = "getActivityResult";
	public static final String ACTIVITY_GETTING = "activityGetting";
	public static final String ACTIVITY_DELETING = "actvityDeleting";
	public static final String DELETE_ACTIVITY_RESULT = "deleteActivityResult";
	public static final String ACTIVITY_RETWEETING = "activityRetweeting";
	public static final String RETWEET_ACTIVITY_RESULT = "retweetActivityResult";
	public static final String COMMENT_ADDING = "commentAdding";
	public static final String ADD_COMMENT_RESULT = "addCommentResult";
	public static final String COMMENT_DELETING = "commentDeleting";
	public static final String DELETE_COMMENT_RESULT = "deleteCommentResult";
	public static final String LIKE_ADDING = "likeAdding";
	public static final String ADD_LIKE_RESULT = "addLikeResult";
	public static final String LIKE_DELETING = "likeDeleting";
	public static final String DELETE_LIKE_RESULT = "deleteLikeResult";
	
	private LifestreamActivity mActivity;
	private String[] mRouting;
	private String mSource;
	private String mUpdateType;
	/**
	 * Stays 0 unless setRelatedLikeCount is called, so a 0 here cannot tell an unset count from a
	 * real zero.
	 */
	private int mRelatedLikeCount;
	private LifestreamComment mRelatedComment;
	private String mActivityOwner;

	public LifestreamActivityEvent(String type, LifestreamActivity activity) {
		super(type);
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
	
	public LifestreamComment getRelatedComment() {
		return mRelatedComment;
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
	 * Builds a fresh String array the length of the JSON array and copies each element into it,
	 * replacing any earlier routing. An empty JSON array gives a zero-length routing array. If
	 * getString throws JSONException partway, mRouting has already been replaced and holds only
	 * the elements copied before the failure.
	 */
	public void setRouting(JSONArray routing) throws JSONException {
		int len = routing.length();
		mRouting = new String[len];
		for (int i=0; i < len; i++) {
			mRouting[i] = routing.getString(i);
		}
	}	

	public void setRelatedLikeCount(int relatedLikeCount) {
		mRelatedLikeCount = relatedLikeCount;
	}
	
	public void setRelatedComment(LifestreamComment relatedComment) {
		mRelatedComment = relatedComment;
	}
}
