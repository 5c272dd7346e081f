/*
 * Holds one contact's or account's presence and profile data, mostly filled by the JSON
 * constructor. That constructor unwraps an optional "myInfo" child, reads each key with a default,
 * then normalizes the service, nickname and display id. Derived answers such as getUserType,
 * isIMServ, getMobile, getLabel and getUniqueId combine several fields, so the constructor's steps
 * run in a set order: the service is fixed before Google suffix trimming, and display-id bracket
 * stripping comes last because isIMServ reads the ids set earlier. Users sort by label through
 * compareTo.
 */
package com.garrobex.mobile.aim.data;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.lifestream.LifestreamStatusData;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Comparable<User>
{

	/**
	 * Matched as a substring anywhere in the aim id; a match forces the service to Facebook
	 * whatever the JSON said.
	 */
	private static final String CHAT_FACEBOOK_COM = "@chat.facebook.com";

	public static final String EMAIL_LOOKUP = "emailLookup";
	public static final String LIFESTREAMSTATUSDATA = "lifestreamStatusData";

	public static final String MYINFO = "myInfo";
	public static final String AIM_ID = "aimId";
	public static final String STATE = "state";
	public static final String DISPLAY_ID = "displayId";
	public static final String FRIENDLY = "friendly";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String OFFLINE = "offline";
	public static final String USERTYPE = "userType";
	public static final String STATUSMSG = "statusMsg";
	public static final String PROFILE_MSG = "profileMsg";
	public static final String LOCATION = "location";
	public static final String AWAYMSG = "awayMsg";
	public static final String BUDDYICON = "buddyIcon";
	public static final String CAPABILITIES = "capabilities";
	public static final String ONLINE_TIME = "onlineTime";
	public static final String AWAY_TIME = "awayTime";
	public static final String STATUS_TIME = "statusTime";
	public static final String MEMBER_SINCE = "memberSince";
	public static final String SERVICE = "service";
	public static final String AIM = "aim";
	private static final String FACEBOOK = "facebook";

	/**
	 * Removed case-insensitively from the end of a Google user's nickname and display id, so
	 * "bob.GCHAT" becomes "bob".
	 */
	public static final String GCHAT_EMAIL_EXTENSION = ".gchat";
	private static final String LIFESTREAM_CROSS_POSTING_CHANGED = "lsCrossPostingChanged";

	public static final String BL = "bl";
	public static final String IMSERV = "imserv";

	private static final String OFF_THE_RECORD = "offTheRecord";
	public static final String GLOBAL_OFF_THE_RECORD = "gOTR";
	/**
	 * Read only when the newer key is absent, so a node carrying both keys uses the newer one.
	 */
	public static final String GLOBAL_OFF_THE_RECORD_OLD = "globalOffTheRecord";

	private String mEmailId;
	private SMSSegment mSms;
	/**
	 * The name fields start empty rather than null, so getLabel can test them; the copy
	 * constructor and a null JSON node leave them this way.
	 */
	private String mAimId = "";
	private String mDisplayId = "";
	private String mFriendlyName = "";
	private String mLastName = "";
	private String mFirstName = "";
	private boolean mInvisible;
	private boolean mNonBuddy;
	/**
	 * Default service; the JSON constructor also falls back to it when the key is missing.
	 */
	private String mService = "aim";
	/**
	 * A value of "mobile" alone makes getMobile return true.
	 */
	public String mState;
	private LifestreamStatusData mLifestreamStatusData;

	// Signed int info
	private int mOnlineTime;
	private int mIdleTime;
	private int mAwayTime;
	private int mStatusTime;

	// Strings
	private String mCountryCode;
	private String mBuddyIconURL;
	private String mPresenceIconURL;
	private String mStatusMessage;
	private String mAwayMessage;
	private String mProfileMessage;
	private String mCapabilities;

	private int mMemberSince;

	private String mSmsNumber;
	private boolean mBlocked;
	private boolean mMostPopular;

	private String mUserType;
	private boolean mBot;

	private String mImServID;

	private boolean mOffTheRecord;
	private boolean mGlobalOffTheRecord;

	private boolean mLifestreamCrossPostingChanged;

	/**
	 * While null, isConversationArchiveEnabled reports 1.
	 */
	private IMServSettings mImServSettings;

	public User()
	{
	}

	/**
	 * Copies only the id and state; every other field keeps its default, so the copy's label is
	 * its aim id.
	 */
	public User(User copyFrom)
	{
		mAimId = copyFrom.mAimId;
		mState = copyFrom.mState;
	}
	
	public User(String userId, String status)
	{
		mAimId = userId;
		mState = status;
	}

	/**
	 * A null node yields the same object as the no-argument constructor.
	 */
	public User(JSONObject dataNode) throws IOException, JSONException
	{
		if (dataNode != null)
		{
			JSONObject myInfoNode = AIMUtils.convertJSONObject(dataNode);
			// When a "myInfo" child exists, every field below is read from it instead of the top
			// level.
			if (myInfoNode.has("myInfo"))
			{
				myInfoNode = AIMUtils.convertJSONObject(myInfoNode.getJSONObject("myInfo"));
			}

			// Lifestream data is parsed only when the converted node is non-null, otherwise it
			// stays null.
			JSONObject lsNode = AIMUtils.convertJSONObject(myInfoNode.optJSONObject("lifestreamStatusData"));
			if (lsNode != null)
			{
				mLifestreamStatusData = new LifestreamStatusData(lsNode);
			}

			// org.json optString gives "" for a missing key and optInt gives 0, so absent fields
			// end up empty or zero, not null.
			mAimId = myInfoNode.optString(AIM_ID);
			mState = myInfoNode.optString(STATE);
			mDisplayId = myInfoNode.optString(DISPLAY_ID);
			mFriendlyName = myInfoNode.optString(FRIENDLY);
			mFirstName = myInfoNode.optString(FIRST_NAME);
			mLastName = myInfoNode.optString(LAST_NAME);
			mOnlineTime = myInfoNode.optInt(ONLINE_TIME, 0);
			mAwayTime = myInfoNode.optInt(AWAY_TIME, 0);
			mStatusTime = myInfoNode.optInt(STATUS_TIME, 0);
			mBuddyIconURL = myInfoNode.optString(BUDDYICON);
			mStatusMessage = myInfoNode.optString(STATUSMSG);
			mAwayMessage = myInfoNode.optString(AWAYMSG);
			mProfileMessage = myInfoNode.optString(PROFILE_MSG);
			mCapabilities = myInfoNode.optString(CAPABILITIES);
			mMemberSince = myInfoNode.optInt(MEMBER_SINCE);
			mUserType = myInfoNode.optString(USERTYPE);
			mService = myInfoNode.optString(SERVICE, AIM);

			// Null default keeps mImServID null when the key is absent, letting getUserType fall
			// through to its other checks.
			mImServID = myInfoNode.optString(IMSERV, null);
			// Only the exact value 1 counts as on; 0, 2 or a missing key give false.
			int otr = myInfoNode.optInt(OFF_THE_RECORD);
			mOffTheRecord = (otr == 1);

			// If neither global key exists, optInt on this key returns 0, so the flag ends up
			// false.
			String key = GLOBAL_OFF_THE_RECORD;
			if (myInfoNode.has(GLOBAL_OFF_THE_RECORD))
			{
				key = GLOBAL_OFF_THE_RECORD;
			}
			else if (myInfoNode.has(GLOBAL_OFF_THE_RECORD_OLD))
			{
				key = GLOBAL_OFF_THE_RECORD_OLD;
			}
			otr = myInfoNode.optInt(key, 0);
			mGlobalOffTheRecord = (otr == 1);

			// Only the key's presence matters; its value is ignored.
			mLifestreamCrossPostingChanged = myInfoNode.has(LIFESTREAM_CROSS_POSTING_CHANGED);

			if (mAimId.indexOf(CHAT_FACEBOOK_COM) > -1)
			{
				mService = FACEBOOK;
			}

			if (StringUtil.isNullOrEmpty(mService) == false && mService.equalsIgnoreCase("google"))
			{
				if (StringUtil.isNullOrEmpty(mFriendlyName) == false)
				{
					mFriendlyName = trimGoogleExtension(mFriendlyName);
				}

				if (StringUtil.isNullOrEmpty(mDisplayId) == false)
				{
					mDisplayId = trimGoogleExtension(mDisplayId);
				}
			}

			// Must come after the ids above are set, because isIMServ reads mImServID and mAimId.
			// "[room]" becomes "room"; the length test keeps "[]" unchanged.
			if (isIMServ() && !StringUtil.isNullOrEmpty(mDisplayId) && mDisplayId.length() > 2 && mDisplayId.charAt(0) == '[' && mDisplayId.charAt(mDisplayId.length() - 1) == ']')
			{
				mDisplayId = mDisplayId.substring(1, mDisplayId.length() - 1);
			}
		}
	}

	public String toString()
	{
		return "[User:" + mAimId + ", displayId=" + mDisplayId + ", friendlyName=" + mFriendlyName + ", firstName=" + mFirstName + ", lastName=" + mLastName + ", state=" + mState + ", awayMessage=" + mAwayMessage
				+ ", statusMessage=" + mStatusMessage + ", emailId=" + mEmailId + ", onlineTime=" + mOnlineTime + ", idleTime=" + mIdleTime + ", awayTime=" + mAwayTime + ", statusTime=" + mStatusTime
				+ ", buddyIconURL=" + mBuddyIconURL + ", presenceIconURL=" + mPresenceIconURL + ", memberSince=" + mMemberSince + ", capabilities=" + mCapabilities + ", smsSegment=" + mSms + ", smsNumber=" 
				+ mSmsNumber + ", nonBuddy=" + mNonBuddy + ", invisible=" + mInvisible + "]";
	}

	public boolean isBlocked()
	{
		return mBlocked;
	}

	public void setBlocked(boolean blocked)
	{
		mBlocked = blocked;
	}

	public String getType()
	{
		return mUserType;
	}

	/**
	 * Priority is nickname, then display id, then aim id; the result is null only if the aim id is
	 * null and both others are empty.
	 */
	public String getLabel()
	{
		String label = mAimId;
		if (!StringUtil.isNullOrEmpty(mFriendlyName))
		{
			label = mFriendlyName;
		}
		else if (!StringUtil.isNullOrEmpty(mDisplayId))
		{
			label = mDisplayId;
		}
		return label;
	}

	public String getNickname()
	{
		return mFriendlyName;
	}

	public void setNickname(String nickname)
	{
		mFriendlyName = nickname;
	}

	public String getFirstName()
	{
		return mFirstName;
	}

	public void setFirstName(String firstName)
	{
		mFirstName = firstName;
	}

	public String getLastName()
	{
		return mLastName;
	}

	public void setLastName(String lastName)
	{
		mLastName = lastName;
	}

	/**
	 * The capability is found as a substring of the capabilities string.
	 */
	private boolean isFollowMe()
	{
		final String FM_CAP = "8eec67ce70d041009409a7c1602a5c84";
		return ((mCapabilities != null) && (mCapabilities.indexOf(FM_CAP) >= 0));
	}

	public boolean getMobile()
	{
		// Any one condition marks the user as mobile; here the "sms" and "mobile" matches are
		// case-sensitive.
		return isFollowMe() || "sms".equals(mUserType) || "mobile".equals(mState) || mNonBuddy;
		
	}

	public void setUserType(String userType)
	{
		mUserType = userType;
	}

	public String getUserType()
	{ // TODO Use Constants

		// Checked in order: a non-empty IMServ id gives "imserv"; else an aim id wrapped in
		// brackets gives "imserv" (here "[]" counts, unlike the constructor's longer-than-2 rule);
		// else the stored type; else "aim".
		return (!StringUtil.isNullOrEmpty(mImServID)) ? "imserv" : (!StringUtil.isNullOrEmpty(mAimId) && mAimId.length() > 1 && mAimId.charAt(0) == '[' && mAimId.charAt(mAimId.length() - 1) == ']') ? "imserv"
				: (!StringUtil.isNullOrEmpty(mUserType)) ? mUserType : "aim";
	}

	public boolean isBot()
	{
		return mBot;
	}

	public void setBot(boolean bot)
	{
		mBot = bot;
	}

	public String getProfileMessage()
	{
		return mProfileMessage;
	}

	public String getCountryCode()
	{
		return mCountryCode;
	}

	public int getOnlineTime()
	{
		return mOnlineTime;
	}

	public void setOnlineTime(int time)
	{
		mOnlineTime = time;
	}

	public int getIdleTime()
	{
		return mIdleTime;
	}

	public void setIdleTime(int time)
	{
		mIdleTime = time;
	}

	public int getAwayTime()
	{
		return mAwayTime;
	}

	public void setAwayTime(int time)
	{
		mAwayTime = time;
	}

	public String getAwayMessage()
	{
		return mAwayMessage;
	}

	public void setAwayMessage(String message)
	{
		mAwayMessage = message;
	}

	public String getBuddyIconURL()
	{
		return mBuddyIconURL;
	}

	public void setBuddyIconURL(String pUrl)
	{
		mBuddyIconURL = pUrl;
	}

	public String getCapabilities()
	{
		return mCapabilities;
	}

	public void setCapabilities(String capabilities)
	{
		mCapabilities = capabilities;
	}

	public String getStatusMessage()
	{
		return mStatusMessage;
	}

	public void setStatusMessage(String statusMessage)
	{
		mStatusMessage = statusMessage;
	}

	public int getStatusTime()
	{
		return mStatusTime;
	}

	public void setStatusTime(int statusTime)
	{
		mStatusTime = statusTime;
	}

	public void setProfileMessage(String profileMessage)
	{
		mProfileMessage = profileMessage;
	}

	public String getDisplayId()
	{
		return mDisplayId;
	}

	public void setDisplayId(String displayId)
	{
		mDisplayId = displayId;
	}

	public String getAimId()
	{
		return mAimId;
	}

	public void setAimId(String id)
	{
		mAimId = id;
	}

	public String getState()
	{
		return mState;
	}

	public void setState(String state)
	{
		mState = state;
	}

	public LifestreamStatusData getLifestreamStatus()
	{
		return mLifestreamStatusData;
	}

	public String getService()
	{
		return mService;
	}

	public void setService(String service)
	{
		this.mService = service;
	}

	/***
	 * Return the display label of this service/network for display to the user
	 */
	public String getServiceDisplayName()
	{

		// Facebook is tested first; any other service, including an empty one, falls through to
		// the AIM name from Globals.sRes.
		if (isFacebook())
		{
			return Globals.sRes.getString(R.string.service_name_facebook);
		}
		else if (isGoogle())
		{
			return Globals.sRes.getString(R.string.service_name_google);
		}
		else
		{
			return Globals.sRes.getString(R.string.service_name_aim);
		}
	}

	public int compareTo(User arg0)
	{
		// Case-sensitive String ordering of the labels; a null label on either side throws
		// NullPointerException.
		return getLabel().compareTo(arg0.getLabel());
	}

	public boolean getLifesteamCrossPostingChanged()
	{
		return mLifestreamCrossPostingChanged;
	}

	/**
	 * The strict length test keeps a name equal to ".gchat" whole instead of trimming it to empty.
	 */
	private String trimGoogleExtension(String name)
	{
		if (!StringUtil.isNullOrEmpty(name))
		{
			int len = name.length();
			if (len > GCHAT_EMAIL_EXTENSION.length())
			{
				String postfix = name.substring(len - GCHAT_EMAIL_EXTENSION.length(), len);
				if (postfix.equalsIgnoreCase(GCHAT_EMAIL_EXTENSION))
				{
					name = name.substring(0, len - GCHAT_EMAIL_EXTENSION.length());
				}
			}
		}

		return name;
	}

	public boolean isFacebook()
	{
		return !StringUtil.isNullOrEmpty(mService) && mService.equalsIgnoreCase(FACEBOOK);
	}

	public boolean isGoogle()
	{
		return !StringUtil.isNullOrEmpty(mService) && mService.equalsIgnoreCase("google");
	}

	/**
	 * Unlike getMobile, this test ignores case, so "SMS" counts here but not there.
	 */
	public boolean isSMS()
	{
		return !StringUtil.isNullOrEmpty(mUserType) && mUserType.equalsIgnoreCase("sms");
	}

	public boolean isIMServ()
	{
		String userType = getUserType();
		// Goes through getUserType, so a bracketed aim id alone makes the user IMServ even when
		// mUserType holds another value.
		return (userType != null && userType.equals(IMSERV)) ? true : false;
	}

	public String getImServID()
	{
		return mImServID;
	}

	public void setImServID(String internalID)
	{
		this.mImServID = internalID;
	}

	public int isConversationArchiveEnabled()
	{
		// Without settings it reports 1; otherwise it returns the settings' archive value
		// unchanged.
		return (mImServSettings == null) ? 1 : mImServSettings.getArchive();
	}

	public void setImServSettings(IMServSettings settings)
	{
		this.mImServSettings = settings;
	}

	public IMServSettings getImServSettings()
	{
		return this.mImServSettings;
	}

	public boolean isMostPopular()
	{
		return mMostPopular;
	}

	public void setMostPopular(boolean mostPopular)
	{
		this.mMostPopular = mostPopular;
	}

	public boolean isOffTheRecord()
	{
		return mOffTheRecord;
	}

	public void setOffTheRecord(boolean offTheRecord)
	{
		mOffTheRecord = offTheRecord;
	}

	public boolean isGlobalOffTheRecord()
	{
		return mGlobalOffTheRecord;
	}

	public void setGlobalOffTheRecord(boolean globalOffTheRecord)
	{
		mGlobalOffTheRecord = globalOffTheRecord;
	}

	public String getUniqueId()
	{
		// The IMServ id takes precedence as the identifier whenever it is non-empty; otherwise the
		// aim id is used.
		return (!StringUtil.isNullOrEmpty(mImServID)) ? mImServID : mAimId;
	}
}
