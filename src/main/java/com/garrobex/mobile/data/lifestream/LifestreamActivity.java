/*
 * Turns one activity JSON object into an activity with its user, like users, comments, media,
 * location and tags. Nested combined activities are parsed recursively with the same constructor.
 * The no-argument constructor allocates the four lists, and the other constructors call it first,
 * so the list getters return an empty list rather than null when the JSON omits a key. Title, body
 * and timestamp are normalized on the way in or out, and callers later adjust viewed, like,
 * comment and retrieval state through the setters.
 */
package com.garrobex.mobile.data.lifestream;

import com.garrobex.mobile.utils.JSONUtil;
import com.garrobex.mobile.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamActivity {
	/**
	 * Values for mRetrievedBy. The JSON constructor never sets it, so a parsed activity reports
	 * RETRIEVED_BY_OTHER (0) until a caller uses setRetrievdBy.
	 */
	public static final int RETRIEVED_BY_OTHER 					= 0;
	public static final int RETRIEVED_BY_GET_MY_UPDATES 		= 1;
	public static final int RETRIEVED_BY_GET_LOCATION	 		= 2;
	public static final int RETRIEVED_BY_SEARCH_LIFESTREAM		= 3;
	public static final int RETRIEVED_BY_USER_LIFESTREAM		= 4;
	
	private String mId;
	private long mTimestamp;
	private LifestreamUser mUser;
	private String mType;
	private String mTitle;
	private String mTitleHTML;
	private String mBody;
	private String mBodyHTML;
	private String mLinkText;
	private String mLinkURL;
	private String mActivityURL;
	private String mServiceIcon;
	private boolean mIsFeedbackEnabled;
	private int mLikeCount;
	private boolean mUserLiked;
	private List<LifestreamUser> mLikeUsers;
	private int mCommentCount;
	private List<LifestreamComment> mComments;
	private List<LifestreamMediaItem> mMedia;
	private List<LifestreamActivity> mCombinedActivities;
	private String mSourceId;
	private boolean mViewed;
	private boolean mNotification;
	private String mSource;
	private String mSourceUrl;
	private LifestreamLocation mLocation;
	private String mLocationId;
	/**
	 * Boxed so that a missing coordinate can be held as null; getLat and getLon turn null into 0.
	 */
	private Double mLat;
	private Double mLon;
	/**
	 * Stays null when the JSON has no "tags" key; otherwise it has exactly as many entries as the
	 * JSON array.
	 */
	private String mTags[];
		
	private int mRetrievedBy;
	
	public LifestreamActivity(){
		this.mLikeUsers = new ArrayList<LifestreamUser>();
		this.mComments = new ArrayList<LifestreamComment>();
		this.mMedia = new ArrayList<LifestreamMediaItem>();
		this.mCombinedActivities = new ArrayList<LifestreamActivity>();
	}
	
	public LifestreamActivity(String id, long timestamp, LifestreamUser user) {
		this();
		mId = id;
		mTimestamp = timestamp;
		mUser = user;
	}

	public LifestreamActivity(JSONObject json) throws JSONException {
		this();
		// The id is required: getString throws JSONException when it is missing, which aborts this
		// parse and, for a combined activity, the parent's parse too.
		mId = json.getString("id");
		mIsFeedbackEnabled = json.optBoolean("isFeedbackEnabled");
		// optLong yields 0 for a missing timestamp, so mTimestamp is then 0; otherwise it is
		// multiplied by 1000, e.g. 1300000000 is stored as 1300000000000.
		long ts = json.optLong("timestamp");
		mTimestamp = ts * 1000;
		mType = json.optString("type");

		// Without a "user" key, mUser stays null and getUser returns null.
		if (json.has("user")) {
			JSONObject user = json.getJSONObject("user");
			mUser = new LifestreamUser(user);
		}

		mTitle = json.optString("title");
		mTitleHTML = json.optString("titleHTML");
		mBody = json.optString("body");
		mBodyHTML = json.optString("bodyHTML");
		mLinkText = json.optString("linkText");
		mLinkURL = json.optString("linkURL");
		mActivityURL = json.optString("activityURL");
		mServiceIcon = json.optString("serviceIcon");
		mLikeCount = json.optInt("likeCount");
		mUserLiked = json.optBoolean("userLiked");

		// Each element must be a JSON object, or getJSONObject throws and the whole constructor
		// fails. likeCount is read separately above, so it need not match the size of this list.
		if (json.has("likeUsers")) {
			JSONArray likeUsers = json.getJSONArray("likeUsers");
			int count = likeUsers.length();
			for (int i = 0; i < count; i++) {
				LifestreamUser user = new LifestreamUser(likeUsers.getJSONObject(i));
				mLikeUsers.add(user);
			}
		}
		
		// commentCount comes from the server as given and may differ from the number of comments
		// parsed below.
		mCommentCount = json.optInt("commentCount");

		if (json.has("comments")) {
			JSONArray comments = json.getJSONArray("comments");
			int count = comments.length();
			for (int i = 0; i < count; i++) {
				LifestreamComment comment = new LifestreamComment(comments.getJSONObject(i));
				mComments.add(comment);
			}
		}

		if (json.has("media")) {
			JSONArray media = json.getJSONArray("media");
			int count = media.length();
			for (int i = 0; i < count; i++) {
				LifestreamMediaItem mediaItem = new LifestreamMediaItem(media.getJSONObject(i));
				mMedia.add(mediaItem);
			}
		}

		// Each nested activity goes through this same constructor, so it needs its own "id" and
		// may itself hold further combined activities.
		if (json.has("combinedActivities")) {
			JSONArray combinedActivities = json.getJSONArray("combinedActivities");
			int count = combinedActivities.length();
			for (int i = 0; i < count; i++) {
				LifestreamActivity activity = new LifestreamActivity(combinedActivities.getJSONObject(i));
				mCombinedActivities.add(activity);
			}
		}
		
		mSource = json.optString("source");
		mSourceUrl = json.optString("sourceUrl");
		
		JSONObject loc = json.optJSONObject("location");
		if (loc != null)
			mLocation = new LifestreamLocation(loc);
		
		mLocationId = json.optString("locationId");
		mLat = JSONUtil.readDouble(json, "lat");
		mLon = JSONUtil.readDouble(json, "lon");
		
		if (json.has("tags")) {
			JSONArray tags = json.getJSONArray("tags");
			int count = tags.length();
			mTags = new String[count];
			for (int i = 0; i < count; i++) {
				// getString converts the element to its string form; the array is copied in order.
				String s = tags.getString(i);
				mTags[i] = s;
			}
		}
		
		mSourceId = json.optString("sourceId");
	}

	@Override
	public String toString() {
		return "mId="+mId+"\n" + "mTimestamp="+mTimestamp+"\n" + "mTitleHTML="+mTitleHTML+"\n" + "mTitle="+mTitle+"\n"+
				"mBodyHTML="+mBodyHTML+"\n" + "mBody="+mBody+"\n" + "mLinkText="+mLinkText+"\n" + "mType="+mType+"\n";
	}
	
	public int getMediaCount(){
		return mMedia.size();
	}

	public String getId() {
		return mId;
	}
	
	public long getTimestamp() {
		return mTimestamp;
	}

	/**
	 * Prefers the HTML title. When it is null or empty, which includes a missing "titleHTML" key
	 * because optString then gives "", the plain mTitle is passed through makeHTMLTagsPlainText
	 * instead.
	 */
	public String getTitle() {
		String title = mTitleHTML;
		if (StringUtils.isNullOrEmpty(title))
			title = StringUtils.makeHTMLTagsPlainText(mTitle);
		return title;
	}
	
	public String getTitleHTML() {
		return mTitleHTML;
	}

	/**
	 * Uses the same fallback as getTitle: the HTML body, or the plain body passed through
	 * makeHTMLTagsPlainText when the HTML body is empty.
	 */
	public String getBody() {
		String body = mBodyHTML;
		if (StringUtils.isNullOrEmpty(body))
			body = StringUtils.makeHTMLTagsPlainText(mBody);
		return body;
	}

	public String getLinkText() {
		return mLinkText;
	}
	
	public String getLinkURL() {
		return mLinkURL;
	}
	
	public String getActivityURL() {
		return mActivityURL;
	}
	
	public String getServiceIcon() {
		return mServiceIcon;
	}
	
	public boolean isFeedbackEnabled() {
		return mIsFeedbackEnabled;
	}
	
	public int getLikeCount() {
		return mLikeCount;
	}

	public boolean isUserLiked() {
		return mUserLiked;
	}

	/**
	 * Returns the internal list itself, so changes the caller makes show up in this activity.
	 */
	public List<LifestreamUser> getLikeUsers() {
		return mLikeUsers;
	}

	public String getType() {
		return mType;
	}

	public LifestreamUser getUser() {
		return mUser;
	}

	public int getCommentCount() {
		return mCommentCount;
	}

	public List<LifestreamComment> getComments() {
		return mComments;
	}

	public List<LifestreamMediaItem> getMedia() {
		return mMedia;
	}
	
	public List<LifestreamActivity> getCombinedActivities() {
		return mCombinedActivities;
	}
	
	public String getSourceId() {
		return mSourceId;
	}
	
	public boolean isViewed() {
		return mViewed;
	}
	
	public boolean isNotification() {
		return mNotification;
	}
	
	public void setIsFeedbackEnabled(boolean isFeedbackEnabled) {
		mIsFeedbackEnabled = isFeedbackEnabled;
	}

	public void setCommentCount(int commentCount) {
		mCommentCount = commentCount;
	}
	
	public void setViewed(boolean viewed) {
		mViewed = viewed;
	}

	public void setUserLiked(boolean userLiked) {
		mUserLiked = userLiked;
	}
	
	public void setLikeCount(int likeCount) {
		mLikeCount = likeCount;
	}
	
	public void setNotification(boolean notification) {
		mNotification = notification;
	}

	public String getSource() {
		return mSource;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}
	
	public LifestreamLocation getLocation(){
		return mLocation;
	}
	
	public void setLocation(LifestreamLocation location){
		mLocation = location;
	}

	public String getLocationId() {
		return mLocationId;
	}

	/**
	 * A missing latitude reads as 0, which cannot be told apart from a real latitude of 0; getLon
	 * behaves the same way.
	 */
	public double getLat() {
		return mLat != null ? mLat : 0;
	}

	public double getLon() {
		return mLon != null ? mLon : 0;
	}

	public String[] getTags() {
		return mTags;
	}
	
	public int getRetrievedBy(){
		return mRetrievedBy;
	}
	
	/**
	 * Expects one of the RETRIEVED_BY constants; the value is not checked.
	 */
	public void setRetrievdBy(int retrievedBy){
		mRetrievedBy = retrievedBy;
	}
	
	public void setType(String type){
		mType = type;
	}
	
	/**
	 * Stores the value as given, without the ×1000 scaling that the JSON constructor applies.
	 */
	public void setTimestamp(long timestamp){
		mTimestamp = timestamp;
	}
	
	public void setTitle(String title){
		mTitle = title;
	}
	
	public void setBody(String body){
		mBody = body;
	}
	
	public void setId(String id){
		mId = id;
	}
	
	public void setUser(LifestreamUser user){
		mUser = user;
	}
}
