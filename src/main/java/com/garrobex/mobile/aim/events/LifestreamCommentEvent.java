/*
 * Reports the outcome of adding or deleting a comment through the result-code constructor of
 * BaseEvent. The short constructor leaves the comment text, comment id and parent id at null, 0
 * and null. The long one stores all three for listeners to read back through the getters.
 */
package com.garrobex.mobile.aim.events;

/**
 * Summary message used when updating a comment(s) to and activity.
 */
public class LifestreamCommentEvent extends BaseEvent {

	public static final String ADD_COMMENT_LIFESTREAM_RESULT = "addCommentLifestreamResult";
	public static final String DELETE_COMMENT_LIFESTREAM_RESULT = "deleteCommentLifestreamResult";

	private String mCommentString;
	private int mCommentID;
	/**
	 * Kept as a String, while the comment's own id is an int.
	 */
	private String mParentID;


	public LifestreamCommentEvent(String eventType, int aimResultCode,
								  String logMessage, int debugResultCode) {
		super(eventType, aimResultCode, logMessage, debugResultCode);
	}

	public LifestreamCommentEvent(String eventType, int aimResultCode,
						  String logMessage, int debugResultCode,
						  String commentStr, int commentId, String parentId) {

		super(eventType, aimResultCode, logMessage, debugResultCode);

		mCommentString = commentStr;
		mCommentID = commentId;
		mParentID = parentId;
	}

	public String getCommentString() {
		return mCommentString;
	}

	public int getCommentID() {
		return mCommentID;
	}

	public String getParentID() {
		return mParentID;
	}
}
