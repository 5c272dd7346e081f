/*
 * Reports the result of adding or removing a like. The longer constructor carries the resulting
 * like count, and setActivityID adds the activity id afterwards. With the short constructor the
 * count stays 0, and the id stays null until setActivityID runs.
 */
package com.garrobex.mobile.aim.events;

/**
 * Summary message used when updating a likes to and activity.
 */
public class LifestreamLikeEvent extends BaseEvent {

	public static final String ADD_LIKE_LIFESTREAM_RESULT = "addLikeLifestreamResult";
	public static final String DELETE_LIKE_LIFESTREAM_RESULT = "deleteLikeLifestreamResult";

	private int mLikeCount;
	private String mActivityID;


	public LifestreamLikeEvent(String eventType, int aimResultCode,
						  String logMessage, int debugResultCode) {
		super(eventType, aimResultCode, logMessage, debugResultCode);
	}

	public LifestreamLikeEvent(String eventType, int aimResultCode,
						  String logMessage, int debugResultCode,
						  int likeCount) {

		super(eventType, aimResultCode, logMessage, debugResultCode);

		mLikeCount = likeCount;
	}

	public int getLikeCount() {
		return mLikeCount;
	}

	public void setActivityID(String activityId) {
		mActivityID = activityId;
	}

	public String getActivityID() {
		return mActivityID;
	}
}
