/*
 * Models one lifestream activity built from server JSON and tracks its likes and comments, both
 * from server results and from local edits. addLike, deleteLike, addComment and deleteComment each
 * store a one-shot callback, register a shared event listener with the session's event manager,
 * and run a transaction. That listener updates state, calls the stored callback, clears it and
 * unregisters itself once a matching result arrives. The local* methods and
 * updateActivityWithAnotherActivity change state directly and notify registered
 * OnSingleActivityUpdatedListener objects. Identity rests only on the id, and only the JSON
 * constructor creates the two event listeners that the request methods register.
 */
package com.garrobex.mobile.aim.data.lifestream;

import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.lifestream.types.LifestreamMediaItem;
import com.garrobex.mobile.aim.events.LifestreamCommentEvent;
import com.garrobex.mobile.aim.events.LifestreamLikeEvent;
import com.garrobex.mobile.aim.models.EventListener;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamAddComment;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamAddLike;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamDeleteComment;
import com.garrobex.mobile.aim.transactions.lifestream.LifestreamDeleteLike;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.JSONUtil;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamActivity {
	private String mId;
	private long mTimestamp;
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
	/**
	 * Kept alongside mLikeCount by the local methods, but mLikeCount is read separately from
	 * "likeCount", so the count can differ from this list's size.
	 */
	private List<LifestreamUser> mLikeUsers = new ArrayList<LifestreamUser>();
	private String mType;
	private LifestreamUser mUser;
	private String mThumbnail;
	private String mThumbnailTarget;
	private int mCommentCount;
	private List<LifestreamComment> mComments = new ArrayList<LifestreamComment>();
	private List<LifestreamMediaItem> mMedia = new ArrayList<LifestreamMediaItem>();
	/**
	 * Receivers of onActivityUpdated after local edits or merges; addSingleActivityListener keeps
	 * this list free of duplicates.
	 */
	private List<OnSingleActivityUpdatedListener> mListeners = new ArrayList<OnSingleActivityUpdatedListener>();
	private List<LifestreamActivity> mCombinedActivities = new ArrayList<LifestreamActivity>();
	private boolean mViewed;
	private boolean mNotification;
	private String mSource;
	private String mSourceUrl;
	private String mLocationId;
	/**
	 * Boxed so the values can be null; getLat and getLon turn null into 0.
	 */
	private Double mLat;
	private Double mLon;
	/**
	 * Stays null when the JSON has no "tags" key, so callers of getTags must allow for null.
	 */
	private String[] mTags;
	private String mSourceId;
	private DominoClassification mDominoClassification;
	private boolean mIsRead;
	/**
	 * Set to true only by the JSON constructor, for an "aim" service activity whose link starts
	 * with "/settings/accounts".
	 */
	private boolean mIsReauthNotification = false;
	
	/**
	 * Holds one of the RETRIEVED_BY_* codes. No constructor sets it, so it is 0
	 * (RETRIEVED_BY_OTHER) until setRetrievdBy is called.
	 */
	private int mRetrievedBy;
	public static final int RETRIEVED_BY_OTHER = 0;
	public static final int RETRIEVED_BY_GET_MY_UPDATES = 1;
	public static final int RETRIEVED_BY_GET_LOCATION = 2;
	public static final int RETRIEVED_BY_SEARCH_LIFESTREAM = 3;
	public static final int RETRIEVED_BY_USER_LIFESTREAM = 4;
	
	/**
	 * Leaves the lists empty, the strings and event listeners null, and the counts zero.
	 */
	public LifestreamActivity(){
		
	}

	/**
	 * Basic constructor
	 * @param id
	 * @param ts
	 * @param user
	 */
	public LifestreamActivity(String id, long ts, LifestreamUser user) {
		mId = id;
		mTimestamp = ts;
		mUser = user;
	}

	/**
	 * Construct an activity from the activity JSON
	 * @param obj	LifestreamActivity JSON
	 * @throws JSONException
	 */
	public LifestreamActivity(JSONObject obj) throws JSONException {
		// Only "id" is required, and getString throws JSONException when it is missing. The other
		// fields use opt* defaults: empty string, 0 or false.
		mId = obj.getString("id");
		mIsFeedbackEnabled = obj.optBoolean("isFeedbackEnabled");
		// The server sends seconds and this stores milliseconds, so 1400000000 becomes
		// 1400000000000.
		mTimestamp = obj.optLong("timestamp") * 1000;
		mType = obj.optString("type");
		if (obj.has("user")) {
			JSONObject user = obj.getJSONObject("user");
			mUser = new LifestreamUser(user);
		}
		mTitle = obj.optString("title");
		// Tries three sources in turn: titleHTMLService, then titleHTML, then the plain title.
		// With only "title":"Hi" present, mTitleHTML ends up "Hi".
		mTitleHTML = obj
				.optString("titleHTMLService");
		if (StringUtil.isNullOrEmpty(mTitleHTML))
			mTitleHTML = obj
					.optString("titleHTML");
		if (StringUtil.isNullOrEmpty(mTitleHTML))
			mTitleHTML = mTitle;
		// Same three-step fallback as the title: bodyHTMLService, then bodyHTML, then plain body.
		mBody = obj.optString("body");
		mBodyHTML = obj
				.optString("bodyHTMLService");
		if (StringUtil.isNullOrEmpty(mBodyHTML))
			mBodyHTML = obj
					.optString("bodyHTML");
		if (StringUtil.isNullOrEmpty(mBodyHTML))
			mBodyHTML = mBody;
		mLinkText = obj.optString("linkText");
		mLinkURL = obj.optString("linkURL");
		mActivityURL = obj.optString("activityURL");
		mServiceIcon = obj.optString("serviceIcon");

		mLikeCount = obj.optInt("likeCount");
		mUserLiked = obj.optBoolean("userLiked");

		mThumbnail = obj.optString("thumbnail");

		// Each array element must be a JSON object, or getJSONObject throws and the whole
		// construction fails.
		if (obj.has("likeUsers")) {
			JSONArray likeUsers = obj.getJSONArray("likeUsers");
			int numLikeUsers = likeUsers.length();
			for (int i = 0; i < numLikeUsers; ++i) {
				LifestreamUser lsUser = new LifestreamUser(
						likeUsers.getJSONObject(i));
				mLikeUsers.add(lsUser);
			}
		}
		mCommentCount = obj.optInt("commentCount");

		if (obj.has("comments")) {
			JSONArray commentUsers = obj.getJSONArray("comments");
			int numCommentUsers = commentUsers.length();
			for (int i = 0; i < numCommentUsers; ++i) {
				// Each comment receives this activity's id along with its JSON.
				LifestreamComment lsComment = new LifestreamComment(
						commentUsers.getJSONObject(i), mId);
				mComments.add(lsComment);
			}
		}

		if (obj.has("media")) {
			JSONArray media = obj.getJSONArray("media");
			int numCommentMedia = media.length();
			for (int i = 0; i < numCommentMedia; ++i) {
				LifestreamMediaItem item = new LifestreamMediaItem(
						media.getJSONObject(i));
				mMedia.add(item);
			}
		}

		// Parses children recursively with this same constructor. Each child builds its own event
		// listeners and runs its own link handling, and deeper nesting is followed.
		if (obj.has("combinedActivities")) {
			JSONArray childActivities = obj
					.getJSONArray("combinedActivities");
			int numChildren = childActivities.length();
			for (int i = 0; i < numChildren; ++i) {
				LifestreamActivity item = new LifestreamActivity(
						childActivities.getJSONObject(i));
				mCombinedActivities.add(item);
			}
		}

		mSource = obj.optString("source");
		mSourceUrl = obj.optString("sourceUrl");
		// The location object is read but ignored; only locationId, lat and lon are kept.
		JSONObject loc = obj.optJSONObject("location");
		if (loc != null) {
			// Location object is not parsed
		}
		mLocationId = obj.optString("locationId");
		mLat = JSONUtil.readDouble(obj, "lat");
		mLon = JSONUtil.readDouble(obj, "lon");

		if (obj.has("tags")) {
			JSONArray tagList = obj.getJSONArray("tags");
			int numTags = tagList.length();
			mTags = new String[numTags];
			for (int i = 0; i < numTags; ++i) {
				String tag = tagList.getString(i);
				mTags[i] = tag;
			}
		}
		
		mSourceId = obj.optString("sourceId");
		
		if(obj.has("dominoClassification")){
			mDominoClassification = new DominoClassification(obj.getJSONObject("dominoClassification"));
		}

		// optString turns both a JSON true and the string "true" into "true", so either marks the
		// activity read. Anything else, or a missing key, leaves it unread.
		if ((!StringUtil.isNullOrEmpty(obj.optString("isRead"))) && obj.optString("isRead").equals("true")) {
			mIsRead = true;
		} else {
			mIsRead = false;
		}

		// One listener serves both like and unlike results. On status 200 it flips mUserLiked, but
		// it leaves mLikeCount and mLikeUsers alone. On any other status it only reports failure.
		// Events of any other type return early and keep the listener registered.
		mLifestreamLikeEventListener = new EventListener<LifestreamLikeEvent>() {

			@Override
			public boolean onEvent(final LifestreamLikeEvent event) {
				if (event.getStatusCode() == 200) {
					if (event.getType().equals(
							"addLikeLifestreamResult")) {
						mUserLiked = true;
						if (mLikeListener != null)
							mLikeListener.onAddLikeCompleted(true);
						mLikeListener = null;
					} else if (event
							.getType()
							.equals("deleteLikeLifestreamResult")) {
						mUserLiked = false;
						if (mUnlikeListener != null)
							mUnlikeListener.onDeleteLikeCompleted(true);
						mUnlikeListener = null;
					} else {
						return false;
					}
				} else {
					if (event.getType().equals(
							"addLikeLifestreamResult")) {
						if (mLikeListener != null)
							mLikeListener.onAddLikeCompleted(false);
						mLikeListener = null;
					} else if (event
							.getType()
							.equals("deleteLikeLifestreamResult")) {
						if (mUnlikeListener != null)
							mUnlikeListener.onDeleteLikeCompleted(false);
						mUnlikeListener = null;
					} else {
						return false;
					}
				}

				// Runs only after an add or delete like result has been handled. It unregisters
				// the single shared instance, which addLike and deleteLike both registered.
				Globals.getSession().getEventManager()
						.removeEventListener(mLifestreamLikeEventListener);

				return false;
			}
		};

		// Handles add and delete comment results. On success it changes mComments and
		// mCommentCount before calling the matching one-shot callback. On failure it only reports
		// false. Unrelated event types return early and stay registered.
		mLifestreamCommentEventListener = new EventListener<LifestreamCommentEvent>() {
			@Override
			public boolean onEvent(final LifestreamCommentEvent event) {
				if (event.getStatusCode() == 200) {
					if (event
							.getType()
							.equals("addCommentLifestreamResult")) {
						// Builds the local copy from the event's text and id, stamps it with the
						// current time in seconds, and attributes it to the viewer's own info for
						// the activity user's service. The contains check stops a comment already
						// known, for example one added through localAddComment, from being counted
						// twice.
						LifestreamComment addedComment = new LifestreamComment(event.getCommentString(), event.getCommentID(), Calendar.getInstance().getTimeInMillis() / 1000, Globals.getSession().getLifestreamManager().getMyInfoForServiceKey(getUser() != null ? getUser().getService() : null), getId());
						if (!mComments.contains(addedComment)){
							mComments.add(addedComment);
							mCommentCount++;
						}
						if (mCommentListener != null)
							mCommentListener.onAddCommentCompleted(true);
						mCommentListener = null;
					} else if (event
							.getType()
							.equals("deleteCommentLifestreamResult")) {
						// Builds a lookup comment with timestamp 0 and a null user. Matching goes
						// through LifestreamComment.equals, so those two values matter only if
						// that comparison uses them. The count drops only when a match was
						// present.
						LifestreamComment removedComment = new LifestreamComment(event.getCommentString(), event.getCommentID(), 0, null, getId());
						if (mComments.contains(removedComment)){
							mCommentCount--;
							mComments.remove(removedComment);
						}
						if (mDeleteCommentListener != null)
							mDeleteCommentListener.onDeleteCommentCompleted(true);
						mDeleteCommentListener = null;
					} else {
						return false;
					}
				} else {
					if (event
							.getType()
							.equals("addCommentLifestreamResult")) {
						if (mCommentListener != null)
							mCommentListener
									.onAddCommentCompleted(false);
						mCommentListener = null;
					} else if(event
							.getType()
							.equals("deleteCommentLifestreamResult")){
						if (mDeleteCommentListener != null)
							mDeleteCommentListener.onDeleteCommentCompleted(false);
						mDeleteCommentListener = null;
					} else {
						return false;
					}
				}

				Globals.getSession().getEventManager()
						.removeEventListener(
								mLifestreamCommentEventListener);

				return false;
			}
		};

		// The first anchor in the joined title and body HTML whose class starts with "nlink"
		// overrides linkURL. For example, <a class="nlink x" href="/settings/accounts">Fix</a>
		// yields "/settings/accounts".
		Matcher m = nlinkUrlPattern.matcher(getTitleAndBodyHTML());
        if(m.find()) {
        	mLinkURL = m.group(1);
        }
		// For "aim" service activities, a settings-accounts link marks a reauth notification. Any
		// other link is dropped and the HTML texts revert to the plain title and body. mLinkURL is
		// non-null here because optString and group(1) both return strings.
		if (getUser() != null && "aim".equals(getUser().getService())) {
			if (mLinkURL.startsWith("/settings/accounts")) {
				mIsReauthNotification = true;
			} else {
				mLinkURL = null;
				mTitleHTML = mTitle;
				mBodyHTML = mBody;
				if (Globals.tracing())
					Log.d("HeyTab",
							"clearing activiy link for AIM activity");
			}
		}
	}

	/**
	 * Debug text covering only the id, timestamp, texts, link text and type.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("mId=").append(mId).append("\n");
		sb.append("mTimestamp=").append(mTimestamp).append("\n");

		sb.append("mTitleHTML=").append(mTitleHTML).append("\n");
		sb.append("mTitle=").append(mTitle).append("\n");
		sb.append("mBodyHTML=").append(mBodyHTML).append("\n");
		sb.append("mBody=").append(mBody).append("\n");
		sb.append("mLinkText=").append(mLinkText).append("\n");
		sb.append("mType=").append(mType).append("\n");
		return sb.toString();
	}
	
	/**
	 * True exactly when the JSON carried a "dominoClassification" object.
	 */
	public boolean isHeyNotification() {
		return mDominoClassification != null;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mId == null) ? 0 : mId.hashCode());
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
		LifestreamActivity other = (LifestreamActivity) obj;
		if (mId == null) {
			if (other.mId != null) {
				return false;
			}
		} else if (!mId.equals(other.mId)) {
			return false;
		}
		return true;
	}

	// *************************************************************************
	// Activity Update methods

	/**
	 * Add users to the like list of the activity.
	 * @param users		Users to add to the like list
	 */
	public void localAddLike(final ArrayList<LifestreamUser> users) {
		// Adds one to the count for each user not already in the list and notifies listeners once
		// if anything changed. For example, count 3 with users [A, B], where A is already present,
		// gives count 4 and a single notification.
		boolean changed = false;
		// Add the like
		for (LifestreamUser user : users) {
			// Avoid duplicating the like
			if (!mLikeUsers.contains(user)) {
				mLikeUsers.add(user);
				++mLikeCount;
				changed = true;
			}
		}
		// Notify listeners
		if (changed) {
			for (OnSingleActivityUpdatedListener listener : mListeners) {
				listener.onActivityUpdated(this);
			}
		}
	}

	/**
	 * Remove the users from the like list
	 * @param users		Users to remove from the like list
	 */
	public void localRemoveLike(final ArrayList<LifestreamUser> users) {
		// Mirror of localAddLike: the count drops only for users actually present, and listeners
		// are notified once if any were removed.
		boolean changed = false;
		for (LifestreamUser user : users) {
			if (mLikeUsers.contains(user)) {
				mLikeUsers.remove(user);
				--mLikeCount;
				changed = true;
			}
		}
		// Notify listeners
		if (changed) {
			for (OnSingleActivityUpdatedListener listener : mListeners) {
				listener.onActivityUpdated(this);
			}
		}
	}

	/**
	 * Add the comments to the activity.
	 * @param comments		The comments to add.
	 */
	public void localAddComment(final ArrayList<LifestreamComment> comments) {
		// Equality follows LifestreamComment.equals; only new comments raise mCommentCount.
		boolean changed = false;
		for (LifestreamComment comment : comments) {
			// Avoid adding the same comment twice
			if (!mComments.contains(comment)) {
				mComments.add(comment);
				++mCommentCount;
				changed = true;
			}
		}
		// Notify listeners
		if (changed) {
			for (OnSingleActivityUpdatedListener listener : mListeners) {
				listener.onActivityUpdated(this);
			}
		}
	}

	/**
	 * Remove the comments from the list.
	 * @param comments		The comments to remove.
	 */
	public void localRemoveComment(final ArrayList<LifestreamComment> comments) {
		// Remove those comments in the list
		boolean changed = false;
		// Only comments found in the list lower the count, and listeners hear once if any were
		// removed.
		for (LifestreamComment comment : comments) {
			if (mComments.contains(comment)) {
				mComments.remove(comment);
				--mCommentCount;
				changed = true;
			}
		}
		// Notify listeners
		if (changed) {
			for (OnSingleActivityUpdatedListener listener : mListeners) {
				listener.onActivityUpdated(this);
			}
		}
	}

	/**
	 * Interface for notifying of a completed like.
	 */
	public interface OnLikeEventListener {
		public void onAddLikeCompleted(boolean success);
	}

	/**
	 * Interface for notifying of a completed unlike.
	 */
	public interface OnUnlikeEventListener {
		public void onDeleteLikeCompleted(boolean success);
	}

	/**
	 * Interface for notifying of a completed comment.
	 */
	public interface OnAddCommentEventListener {
		public void onAddCommentCompleted(boolean success);
	}
	
	public interface OnDeleteCommentEventListener {
		public void onDeleteCommentCompleted(boolean success);
	}

	/**
	 * Each field is non-null while its request is pending, which makes a second request of the
	 * same kind return false. The event listener clears it after calling it once.
	 */
	private OnLikeEventListener mLikeListener;
	private EventListener<LifestreamLikeEvent> mLifestreamLikeEventListener;
	private OnUnlikeEventListener mUnlikeListener;
	private EventListener<LifestreamCommentEvent> mLifestreamCommentEventListener;
	private OnAddCommentEventListener mCommentListener;
	private OnDeleteCommentEventListener mDeleteCommentListener;

	/**
	 * Execute a Lifestream request to post a like.
	 * @param aListener
	 * @return	true if the request was sent
	 */
	public boolean addLike(OnLikeEventListener aListener) {
		// Refused when the user already likes the activity or an add is pending. In that case the
		// callback is never called. The listener is registered before execute so the result event
		// has a receiver.
		boolean didAdd = false;

		if (!mUserLiked && mLikeListener == null)  {
			mLikeListener = aListener;

			Globals.getSession().getEventManager()
					.addEventListener(mLifestreamLikeEventListener);
			LifestreamAddLike refreshTxn = new LifestreamAddLike(mId);
			refreshTxn.execute();
			didAdd = true;
		}

		return didAdd;
	}

	/**
	 * Execute a Lifestream request to remove a like.
	 * @param aListener
	 * @return	true if the request was sent
	 */
	public boolean deleteLike(OnUnlikeEventListener aListener) {
		boolean didDelete = false;

		// Refused unless the user currently likes the activity and no unlike is pending. It shares
		// mLifestreamLikeEventListener with addLike.
		if (mUserLiked && mUnlikeListener == null) {
			mUnlikeListener = aListener;

			Globals.getSession().getEventManager()
					.addEventListener(mLifestreamLikeEventListener);
			LifestreamDeleteLike refreshTxn = new LifestreamDeleteLike(mId);
			refreshTxn.execute();
			didDelete = true;
		}

		return didDelete;
	}

	/**
	 * Execute a Lifestream request to post a comment.
	 * @param comment
	 * @param aListener
	 * @return	true if the request was sent
	 */
	public boolean addComment(String comment, OnAddCommentEventListener aListener) {
		boolean didAdd = false;

		// comment must not be null. Whitespace-only text is refused, and the trimmed text is what
		// gets sent.
		String trimmedComment = comment.trim();
		if (!StringUtil.isNullOrEmpty(trimmedComment)) {
			if (mCommentListener == null) {
				mCommentListener = aListener;

				Globals.getSession().getEventManager()
						.addEventListener(mLifestreamCommentEventListener);
				LifestreamAddComment refreshTxn = new LifestreamAddComment(
						getId(), trimmedComment);
				refreshTxn.execute();
				didAdd = true;
			}
		}

		return didAdd;
	}
	
	/**
	 * Guards only against a pending delete. It sends the request whether or not the comment is in
	 * mComments, and it shares the comment event listener with addComment.
	 */
	public boolean deleteComment(int commentID, OnDeleteCommentEventListener aListener) {
		boolean didAdd = false;

			if (mDeleteCommentListener == null) {
				mDeleteCommentListener = aListener;

				Globals.getSession().getEventManager()
						.addEventListener(mLifestreamCommentEventListener);
				LifestreamDeleteComment refreshTxn = new LifestreamDeleteComment(getId(), commentID);
				refreshTxn.execute();
				didAdd = true;
			}

		return didAdd;
	}

	/**
	 * Get the Facebook-style "pretty" like string. 
	 * @return	The like string, empty if nobody liked the activity
	 */
	public String getPrettyLikeString(){
		// The viewer is subtracted from the count before building the text. Count 5 and liked
		// gives "You and 4 others liked this."; count 1 and liked gives "You like this."; count 1
		// and not liked gives "1 other liked this."; count 0 gives "".
		String likeString = "";
		int refCount = mLikeCount;
		if (mUserLiked){
			--refCount;
		}
		if(refCount ==0 && mUserLiked){
			likeString = "You like this.";
		}
		else if(mUserLiked){
			likeString = "You and "+refCount+" other"+ (refCount>1?"s":"")+" liked this.";
		}
		else if (refCount>0){
			likeString = refCount+" other"+ (refCount>1?"s":"")+" liked this.";
		}
		return likeString;
	}
	
	/**
	 * Update the current activity with another activity with the same ID.
	 * @param otherActivity		The other activity to merge.
	 * @return	true if the activity was updated
	 */
	public boolean updateActivityWithAnotherActivity(LifestreamActivity otherActivity) {
		
		// Copies values through otherActivity's getters, so their fallbacks apply. For example,
		// getThumbnail may supply a media URL, and getLat turns null into 0. The lists become
		// shared references with otherActivity. mBody, mViewed, mNotification,
		// mDominoClassification, mIsReauthNotification, mRetrievedBy, the pending callbacks and
		// the listeners keep their current values.
		boolean didUpdate = false;
		
		if (otherActivity != null) {
			if (otherActivity.getId().equals(mId)) {
				mIsFeedbackEnabled = otherActivity.isFeedbackEnabled();
		
				mTimestamp = otherActivity.getTimestamp();
				mType = otherActivity.getType();
				mUser = otherActivity.getUser();
				mTitle = otherActivity.getTitle();
				mTitleHTML = otherActivity.getTitleHTML();
				mBodyHTML = otherActivity.getBody();
				mLinkText = otherActivity.getLinkText();
				mLinkURL = otherActivity.getLinkURL();
				mActivityURL = otherActivity.getActivityURL();
				mServiceIcon = otherActivity.getServiceIcon();
		
				mLikeCount = otherActivity.getLikeCount();
				mUserLiked = otherActivity.isUserLiked();
		
				mThumbnail = otherActivity.getThumbnail();
				mThumbnailTarget = otherActivity.getThumbnailTarget();
				mLikeUsers = otherActivity.getLikeUsers();
				mCommentCount = otherActivity.getCommentCount();
				mComments = otherActivity.getComments();
		
				mMedia = otherActivity.getMedia();
		
				mCombinedActivities = otherActivity.getCombinedActivities();
		
				mSource = otherActivity.getSource();
				mSourceUrl = otherActivity.getSourceUrl();
				mLocationId = otherActivity.getLocationId();
				mLat = otherActivity.getLat();
				mLon = otherActivity.getLon();
				mTags = otherActivity.getTags();
				mSourceId = otherActivity.getSourceId();
				mIsRead = otherActivity.isRead();
		
				// Notify listeners
				for (OnSingleActivityUpdatedListener listener : mListeners) {
					listener.onActivityUpdated(this);
				}
				
				didUpdate = true;
			}
		}
		
		return didUpdate;
	}

	// *************************************************************************
	// Listeners

	public interface OnSingleActivityUpdatedListener {
		public void onActivityUpdated(LifestreamActivity aActivity);
	}

	/**
	 * Ignores a listener that is already registered, so each one is notified once per change.
	 */
	public void addSingleActivityListener(OnSingleActivityUpdatedListener aListener) {
		if (!mListeners.contains(aListener)) {
			mListeners.add(aListener);
		}
	}

	public void removeSingleActivityListener(OnSingleActivityUpdatedListener aListener) {
		if (mListeners.contains(aListener)) {
			mListeners.remove(aListener);
		}
	}
	
	// *************************************************************************
	// Get/Set methods

	public String getId() {
		return mId;
	}


	public long getTimestamp() {
		return mTimestamp;
	}


	public String getTitle() {
		// Returns the HTML title and falls back to the plain title with its tags made plain text.
		// After JSON parsing, the HTML title is empty only if the plain title is empty too.
		String title = mTitleHTML;
		if(StringUtil.isNullOrEmpty(title)){
			title = AIMUtils.makeHTMLTagsPlainText(mTitle);
		}
		return title;
	}
	
	public String getTitleHTML() {
		return mTitleHTML;
	}

	public String getBody() {
		// Same fallback as getTitle, applied to the body.
		String body = mBodyHTML;
		if(StringUtil.isNullOrEmpty(body)){
			body = AIMUtils.makeHTMLTagsPlainText(mBody);
		}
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

	public List<LifestreamUser> getLikeUsers() {
		return mLikeUsers;
	}


	public String getType() {
		return mType;
	}
	
	public LifestreamUser getUser(){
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

	public void setIsFeedbackEnabled(boolean feedbackEnabled) {
		mIsFeedbackEnabled = feedbackEnabled;
	}

	public void setCommentCount(int commentCount) {
		this.mCommentCount = commentCount;
	}

	public void setViewed(boolean viewed) {
		this.mViewed = viewed;
	}

	public void setUserLiked(boolean userLiked) {
		this.mUserLiked = userLiked;
	}

	public void setLikeCount(int likeCount) {
		this.mLikeCount = likeCount;
	}

	public void setNotification(boolean notification) {
		this.mNotification = notification;
	}

	public String getSource() {
		return mSource;
	}

	public String getSourceUrl() {
		return mSourceUrl;
	}

	public String getLocationId() {
		return mLocationId;
	}

	/**
	 * Missing coordinates read as 0, which cannot be told apart from a real 0.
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

	public int getRetrievedBy() {
		return mRetrievedBy;
	}

	public void setRetrievdBy(int retrievedBy) {
		this.mRetrievedBy = retrievedBy;
	}

	public void setType(String type) {
		this.mType = type;
	}

	public void setTimestamp(long ts) {
		mTimestamp = ts;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setBody(String body) {
		mBody = body;
	}
	
	/**
	 * Get the title/body HTML text.
	 * @return	The joined title and body HTML.
	 */
	public String getTitleAndBodyHTML() {
		// Prefers the HTML forms. A title "A" and body "B" give "A<br>B". A null part is appended
		// by StringBuilder as the text "null".
		String title = StringUtil.isNullOrEmpty(mTitleHTML) ?mTitle : mTitleHTML;
		String body = StringUtil.isNullOrEmpty(mBodyHTML) ? mBody : mBodyHTML;
		
		StringBuilder html = new StringBuilder();
		
		html.append(title).append("<br>").append(body);
		
		return html.toString();
	}

	// Pattern to match all notification URLs	 
	private static final Pattern nlinkUrlPattern = Pattern
			.compile("<a class=\\\"nlink.*?\\\"\\s+href=\\\"(.*?)\\\">.*?</a>");


	public void setId(String id) {
		this.mId = id;
	}

	public String getThumbnail() {
		// Falls back to the first media item's thumbnail URL, or null when there is no thumbnail
		// and no media.
		return !StringUtil.isNullOrEmpty(mThumbnail)? mThumbnail:
			 mMedia.size() > 0 ? mMedia.get(0)
							.getThumbnailURL() : null;
	}

	public String getThumbnailTarget() {
		// mThumbnailTarget is assigned only by updateActivityWithAnotherActivity. Otherwise this
		// returns the first media item's entry URL, or null when there is no media.
		return !StringUtil.isNullOrEmpty(mThumbnailTarget) ? mThumbnailTarget:
			 mMedia.size() > 0 ? mMedia.get(0)
							.getEntryURL() : null;

	}

	public boolean isRead() {
		return mIsRead;
	}

	public void setRead(boolean isRead) {
		this.mIsRead = isRead;
	}

	public boolean isReauthNotification() {
		return mIsReauthNotification;
	}

}
