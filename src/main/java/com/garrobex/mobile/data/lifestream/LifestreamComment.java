/*
 * Parses a single comment from JSON. "id", "timestamp" and "user" are required, so getString,
 * getLong or getJSONObject throws when any of them is missing, and the timestamp is multiplied by
 * 1000. getComment prefers the HTML text and falls back to the plain text.
 */
package com.garrobex.mobile.data.lifestream;

import com.garrobex.mobile.utils.StringUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamComment {
	private String mId;
	private long mTimestamp;
	private LifestreamUser mUser;
	private String mCommentHtml;
	private String mComment;

	public LifestreamComment() {
	}

	public LifestreamComment(JSONObject json) throws JSONException {
		mId = json.getString("id");
		mTimestamp = json.getLong("timestamp") * 1000;
		mUser = new LifestreamUser(json.getJSONObject("user"));
		mCommentHtml = json.optString("commentHtml");
		mComment = json.optString("comment");
	}

	public String getId() {
		return mId;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public LifestreamUser getUser() {
		return mUser;
	}

	public String getComment() {
		String comment = mCommentHtml;
		if (StringUtils.isNullOrEmpty(comment))
			comment = StringUtils.makeHTMLTagsPlainText(mComment);
		return comment;
	}

	/**
	 * Sets only the plain text, so getComment keeps returning mCommentHtml while that is
	 * non-empty.
	 */
	public void setComment(String comment) {
		mComment = comment;
	}
}
