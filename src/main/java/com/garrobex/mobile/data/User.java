package com.garrobex.mobile.data;

import com.garrobex.mobile.data.lifestream.LifestreamStatusData;
import com.garrobex.mobile.utils.StringUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************
 *  
 * Data from server aimInfo object to represent an AIM user
 *  
 *********************************************************/
public class User implements Comparable<User> {

	/**
	 * An aimId containing this text anywhere makes the JSON constructor set the service to
	 * FACEBOOK.
	 */
	private static final String CHAT_FACEBOOK_COM = "@chat.facebook.com";
	private static final String FACEBOOK = "facebook";
	private static final String LIFESTREAM_CROSS_POSTING_CHANGED = "lsCrossPostingChanged";
	
	/**
	 * Its length of 6 is hardcoded in trimGoogleExtension, so changing this value means changing
	 * that method too.
	 */
	public static final String GCHAT_EMAIL_EXTENSION = ".gchat"; 
	public static final String AIM = "aim";

    //Fields
    private String mAimId;
    private String mDisplayId;
    private String mFriendlyName;
    public String mState;
    private int mOnlineTime;
    private int mIdleTime;
    private int mAwayTime;
    private int mStatusTime;
    private String mBuddyIconURL;
    private String mPresenceIconURL;
    private String mStatusMessage;
    private String mAwayMessage;
    private String mProfileMessage;
    private String mEmailId;
    private int mMemberSince;
    private String mCapabilities;
    private String mCountryCode;
    private SMSSegment mSms;
    private String mSmsNumber;
    private boolean mNonBuddy;
    private boolean mInvisible;
    private boolean mBot;
    /**
     * This is the default service. The JSON constructor applies the same default when the key is
     * absent, and a null JSON object leaves it unchanged.
     */
    private String mService ="aim";
    private String mUserType;
    private boolean mLifestreamCrossPostingChanged;
    private LifestreamStatusData mLifestreamStatusData;
    private boolean mBlocked;

    //Contants
    public static final String EMAIL_LOOKUP = "emailLookup";
    public static final String MYINFO = "myInfo";
    public static final String AIM_ID = "aimId";
    public static final String STATE = "state";
    public static final String DISPLAY_ID = "displayId";
    public static final String FRIENDLY = "friendly";
    public static final String ONLINE_TIME = "onlineTime";
    public static final String AWAY_TIME = "awayTime";
    public static final String STATUS_TIME = "statusTime";
    public static final String BUDDYICON = "buddyIcon";
    public static final String STATUSMSG = "statusMsg";
    public static final String PROFILE_MSG = "profileMsg";
    public static final String AWAYMSG = "awayMsg";
    public static final String MEMBER_SINCE = "memberSince";
    public static final String CAPABILITIES = "capabilities";
    public static final String LOCATION = "location";
    public static final String SERVICE = "service";
    public static final String USERTYPE = "userType";
    public static final String LIFESTREAMSTATUSDATA = "lifestreamStatusData";

    public static final String OFFLINE = "offline";
    public static final String PRESENCE_ICON = "presenceIcon";
    public static final String BL = "bl";

	public User(String aimId, String state) {
        this.mAimId = aimId;
        this.mState = state;
    }

    /**
     * Copies only the aimId and state. Every other field keeps its default: null, 0 or false, with
     * service "aim".
     */
    public User(User copy) {
        mAimId = copy.mAimId;
        mState = copy.mState;
    }

    public User() {
        
    }

    /**
     * Builds a user from a server aimInfo object, and a null argument gives an empty user. Missing
     * string keys read as empty strings and missing numbers as 0, so mAimId is never null after
     * parsing a non-null object.
     */
    public User(JSONObject user) throws IOException, JSONException {

        if (user != null) {

            // The server may wrap the user in a myInfo object. When it does, every later read uses
            // only the inner object.
            if (user.has(MYINFO)) {
                user = user.getJSONObject(MYINFO);
            }
            
            JSONObject lifestreamStatusDataJSON = user.optJSONObject(LIFESTREAMSTATUSDATA);
            if (lifestreamStatusDataJSON != null) {
            	mLifestreamStatusData = new LifestreamStatusData(lifestreamStatusDataJSON);
            }

            mAimId = user.optString(AIM_ID);
            mState = user.optString(STATE);
            mDisplayId = user.optString(DISPLAY_ID);
            mFriendlyName = user.optString(FRIENDLY);
            mOnlineTime = user.optInt(ONLINE_TIME, 0);
            mAwayTime = user.optInt(AWAY_TIME, 0);
            mStatusTime = user.optInt(STATUS_TIME, 0);
            mBuddyIconURL = user.optString(BUDDYICON);
            mStatusMessage = user.optString(STATUSMSG);
            mAwayMessage = user.optString(AWAYMSG);
            mProfileMessage = user.optString(PROFILE_MSG);
            mCapabilities = user.optString(CAPABILITIES);
            mMemberSince = user.optInt(MEMBER_SINCE);
            mUserType = user.optString(USERTYPE);
            mService = user.optString(SERVICE, "aim");
            
            // Only the presence of the key matters. Its value is ignored, even if it is false.
            if (user.has(LIFESTREAM_CROSS_POSTING_CHANGED)) {
            	mLifestreamCrossPostingChanged = true;
            }

            // This runs after the service has been read, so it overrides whatever service the
            // server sent.
            if(mAimId.indexOf(CHAT_FACEBOOK_COM) > -1){
            	mService = FACEBOOK;
            }
            
            // This runs after the override above, so an aimId containing CHAT_FACEBOOK_COM is
            // never trimmed here. The service name is compared ignoring case.
            if(!StringUtils.isNullOrEmpty(mService) && mService.equalsIgnoreCase("google")){
            	
            	if(!StringUtils.isNullOrEmpty(mFriendlyName)){
            		mFriendlyName = trimGoogleExtension(mFriendlyName);
            	}
            	
            	if(!StringUtils.isNullOrEmpty(mDisplayId)){
            		mDisplayId = trimGoogleExtension(mDisplayId);
            	}
            }
        }
    }

    @Override
    public String toString() {
    	return "[User:" + mAimId + ", displayId=" + mDisplayId
                + ", friendlyName=" + mFriendlyName + ", state=" + mState
                + ", awayMessage=" + mAwayMessage + ", statusMessage="
                + mStatusMessage + ", emailId=" + mEmailId
                + ", onlineTime=" + mOnlineTime +", idleTime=" + mIdleTime
                + ", awayTime=" + mAwayTime +", statusTime=" + mStatusTime
                + ", buddyIconURL=" + mBuddyIconURL + ", presenceIconURL=" + mPresenceIconURL
                + ", memberSince=" + mMemberSince + ", capabilities=" + mCapabilities
                + ", smsSegment=" + mSms + ", smsNumber=" + mSmsNumber
                + ", nonBuddy=" + mNonBuddy + ", invisible=" + mInvisible + "]";      
    }

    /**
     * @return the blocked
     */
    public boolean getBlocked() {
        return mBlocked;
    }

    /**
     * @param blocked the blocked to set
     */
    public void setBlocked(boolean blocked) {
        mBlocked = blocked;
    }

    /**
     * Gets the type of  this instance.
     * @return aimInfo type
     */
    public String getType() {
        return mUserType;
    }

    /**
     * Gets the label of  this instance.
     * @return aimInfo label
     */
    public String getLabel() {
        // The label prefers the friendly name, then the display id, then the aimId, and empty
        // strings count as missing. For example, friendly "" with display id "Bob" gives "Bob".
        String ret = mAimId;

        if (!StringUtils.isNullOrEmpty(mFriendlyName))
            ret = mFriendlyName;
        else if (!StringUtils.isNullOrEmpty(mDisplayId))
            ret = mDisplayId;

        return ret;
    }

    /**
     * Gets the nickaname of this instance.
     * @return aimInfo nickname
     */
    public String getNickname() {
        return mFriendlyName;
    }

    /**
	 * @param nickname the nickname to set
	 */
	public void setNickname(String nickname) {
		mFriendlyName = nickname;
	}

	/**
     * @return true if aimInfo is follow-me
     */
    private boolean isFollowMe() {
        // This is a plain substring test on the capabilities string, and null capabilities give
        // false.
        return mCapabilities != null && mCapabilities.indexOf("8eec67ce70d041009409a7c1602a5c84") >= 0;
    }

    /**
     * @return true if aimInfo is mobile
     */
    public boolean getMobile() {
        // Any one of the four conditions is enough, so a non-buddy always counts as mobile.
        return isFollowMe() || "sms".equals(mUserType) || "mobile".equals(mState) || mNonBuddy;
    }

    /**
     * Set the User type.
     * @param userType
     */
    public void setUserType(String userType){
    	mUserType = userType;
    }
    
    /**
     * @return the aimInfo type
     */
    public String getUserType() {
        // Expects a non-empty aimId. An aimId wrapped in brackets, such as "[room]", reports
        // "imserv" whatever mUserType holds. Otherwise a null type falls back to AIM.
        if (mAimId.charAt(0) == '[' && mAimId.charAt(mAimId.length() - 1) == ']') {
            return "imserv";
        } else if (mUserType != null) {
            return mUserType;
        } else {
            return AIM;
        }
    }

    /**
     * @return the isbot
     */
    public boolean isBot() {
        return mBot;
    }

    /**
     * @param isbot the isbot to set
     */
    public void setBot(boolean isbot){
        this.mBot = isbot;
    }
    
    /**
     * Gets the Profile message of this instance.
     * @return aimInfo profile message
     */
    public String getProfileMessage() {
        return mProfileMessage;
    }
    
    /**
     * @return the country code
     */
    public String getCountryCode() {
        return mCountryCode;
    }

    /**
     * Get the user's online time
     */
    public int getOnlineTime() {
    	return mOnlineTime;
    }
    
    /**
     * Set the user's online time
     * @param onlineTime
     */
    public void setOnlineTime(int onlineTime) {
    	mOnlineTime = onlineTime;
    }
    
    /**
     * Get the user's idle time
     */
    public int getIdleTime() {
    	return mIdleTime;
    }
    
    /**
     * Set the user's idle time
     * @param idleTime
     */
    public void setIdleTime(int idleTime) {
    	mIdleTime = idleTime;
    }
    
    /**
     * Get the user's away time
     */
    public int getAwayTime() {
    	return mAwayTime;
    }
    
    /**
     * Set the user's away time
     * @param awayTime
     */
    public void setAwayTime(int awayTime) {
    	mAwayTime = awayTime;
    }
    
    /**
     * Get the user's away message
     */
    public String getAwayMessage() {
    	return mAwayMessage;
    }
    
    /**
     * Set the user's away message
     * @param awayMessage
     */
    public void setAwayMessage(String awayMessage) {
    	mAwayMessage = awayMessage;
    }
    
    /**
     * Get the user's buddy icon URL
     */
    public String getBuddyIconURL() {
    	return mBuddyIconURL;
    }
    
    /**
     * Set the user's buddy icon URL
     * @param buddyIconURL
     */
    public void setBuddyIconURL(String buddyIconURL) {
    	mBuddyIconURL = buddyIconURL;
    }
    
    /**
     * Get the user's capabilities
     */
    public String getCapabilities() {
    	return mCapabilities;
    }
    
    /**
     * Set the user's capabilities
     * @param capabilities
     */
    public void setCapabilities(String capabilities) {
    	mCapabilities = capabilities;
    }
    
    /**
     * Get the user's status message
     */
    public String getStatusMessage() {
    	return mStatusMessage;
    }
    
    /**
     * Set the user's status message
     * @param statusMessage
     */
    public void setStatusMessage(String statusMessage) {
    	mStatusMessage = statusMessage;
    }
    
    /**
     * Get the user's status time
     * @return
     */
    public int getStatusTime() {
    	return mStatusTime;
    }
    
    /**
     * Set the user's status time
     * @param statusTime
     */
    public void setStatusTime(int statusTime) {
    	mStatusTime = statusTime;
    }
    
    /**
     * Set the user's Profile Message
     * @param profileMessage
     */
    public void setProfileMessage(String profileMessage) {
    	mProfileMessage = profileMessage;
    }

    /**
     * Get the user's Display Id
     * @return User Id
     */
    public String getDisplayId() {
        return mDisplayId;
    }
    
    /**
     * Set the user's Display Id
     * @param displayId
     */
    public void setDisplayId(String displayId) {
    	mDisplayId = displayId;
    }

    /**
     * Get the user's aimId
     * @return User Id
     */
    public String getAimId() {
        return mAimId;
    }

    /**
     * Set the user's aimId
     * @param aimId
     */
    public void setAimId(String aimId) {
    	mAimId = aimId;
    }
    
    /**
     * Get the user's state
     * @return User state
     */
    public String getState() {
        return mState;
    }

    /**
     * Set the user's state
     * @param state
     */
    public void setState(String state) {
    	mState = state;
    }

    /**
     * Get the user's latest lifestream activity status
     * @return lifestream status
     */
    public LifestreamStatusData getLifestreamStatus() {
        return mLifestreamStatusData;
    }
    
    /**
     * Get the user's Service
     * @return Service
     */
    public String getService() {
        return mService;
    }

    public void setService(String service){
    	mService = service;
    }

    @Override
    public int compareTo(User arg0) {
        // Orders users case-sensitively by whichever name getLabel() picks, so changing the label
        // rules changes the sort order.
        return getLabel().compareTo(arg0.getLabel());
    }
    
    /**
     * This only reflects whether the key was present at parse time, and nothing in this class
     * changes it afterwards.
     */
    public boolean getLifesteamCrossPostingChanged() {
    	return mLifestreamCrossPostingChanged;
    }
    
    /**
     * Removes a trailing GCHAT_EMAIL_EXTENSION, ignoring case. For example, "bob.GChat" (9 chars)
     * checks chars 3 to 9 and returns "bob". A string of exactly 6 chars such as ".gchat" is
     * returned unchanged, and null or empty input passes through.
     */
    private String trimGoogleExtension(String str){
    	
    	if(!StringUtils.isNullOrEmpty(str)){
    		int strSize = str.length();
    		if(strSize > 6){
    			if(str.substring(strSize - 6, strSize).equalsIgnoreCase(User.GCHAT_EMAIL_EXTENSION)){
    				return str.substring(0, strSize - 6);
    			}
    		}
    	}    	
    	
    	return str;
    }
}
