package com.garrobex.mobile.aim.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class contains all the details of a comment in Lifestream
 */
public class LifestreamComment {

	private String mComment;
	private int mCommentId;
	private long mTimestamp;
	private LifestreamUser mUser;
	private String mParentActivityId;

	/**
	 * Constructor to initialize the LifestreamComment object from JSON
	 * @param jsonObject
	 *            JSONObject containing the comment's information
	 * @param parentActivityId
	 *            id of the activity this comment belongs to
	 */
	public LifestreamComment(JSONObject jsonObject, String parentActivityId)
			throws JSONException {
		super();
		// Missing "comment" or "id" become "" and 0. A missing or non-numeric "timestamp", or a
		// missing "user" object, throws JSONException and no comment is built.
		this.mComment = jsonObject.optString("comment");
		this.mCommentId  = jsonObject.optInt("id");
		this.mTimestamp = jsonObject.getLong("timestamp");
		JSONObject userJSONObj = jsonObject.getJSONObject("user");
		this.mUser = new LifestreamUser(userJSONObj);
		this.mParentActivityId = parentActivityId;
	}
	
	/**
	 * Constructor to initialize the LifestreamComment object
	 * @param commentString
	 *            Comments in Lifestream
	 * @param commentId
	 *            id of the comment
	 * @param timestamp
	 *            timestamp
	 * @param commentUser
	 *            LifestreamUser of this comment
	 * @param parentActivityId
	 *            id of the activity this comment belongs to
	 */
	public LifestreamComment(String commentString, int commentId, long timestamp, LifestreamUser commentUser, 
			String parentActivityId) {
		super();
		this.mComment = commentString;
		this.mCommentId = commentId;
		this.mTimestamp = timestamp;
		this.mUser = commentUser;
		this.mParentActivityId = parentActivityId;
	}
	
	
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + mCommentId;
		result = prime * result
				+ ((mParentActivityId == null) ? 0 : mParentActivityId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		LifestreamComment other = (LifestreamComment) obj;
		// Identity is the comment id within its parent activity. Text, timestamp and user play no
		// part, so an edited copy still matches the stored one.
		if (mCommentId != other.mCommentId)
			return false;
		if (mParentActivityId == null) {
			if (other.mParentActivityId != null)
				return false;
		} else if (!mParentActivityId.equals(other.mParentActivityId))
			return false;
		return true;
	}

	/**
	 * Returns the comment string for the comment
	 */
	public String getCommentString() {
		return mComment;
	}

	public int getCommentId() {
		return mCommentId;
	}

	/**
	 * Returns the timestamp
	 */
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Returns the user of this comment
	 */
	public LifestreamUser getUser() {
		return mUser;
	}

	public String getmParentActivityId() {
		return mParentActivityId;
	}
	
	
	
}
