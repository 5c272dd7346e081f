package com.garrobex.mobile.aim.models;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.AuthToken;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.CSVList;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Holds the preferences of a single identity.
 * 
 */
public class IdentityPreference 
{
	public static final String MY_INFO = "myInfo";
	public static final String WELL_KNOWN_URLS = "wellKnownUrls";
	public static final String AIM_SESSION_ID = "aimSid";
	public static final String FETCH_BASE_URL = "fetchBaseUrl";
	public static final String AIM_SERVICE = "aim";
	public static final String FACEBOOK_SERVICE = "facebook";
	public static final String LIFESTREAM_SERVICE = "lifestream";
	
	private boolean mInvisible;
	private boolean mAutoSignIn;
	/**
	 * Remembering the password is on by default for a new identity.
	 */
	private boolean mRememberPassword = true;
	private String mEncryptedPassword;
	private String mPassword;
	private String mScreenName, mLastName, mFirstName, mIconURL, mFriendlyName;
	private String mProfileURL, mService, mDevId;
	private String mEncryptedSessionKey;
	private String mSessionKey;	
	private AuthToken mAuthToken;
	private CSVList mCrossPostServiceIgnoreList;
	private boolean mCrossPostHideFTUX;
	private HashMap<String, String> mFacebookLongTermCookieMap = null;
	private String mFetchBaseUrl;
	private String mAimSid;
	private String mMyInfo;
	private String mWellKnownUrls;
	private boolean mSortByName = true;
	
	/**
	 * User preference for notification sounds
	 */
	private boolean mSoundEnabled;
	private String mSound;
	
	/**
	 * User preference for LED Notification.
	 */
	private static final String LED_NOTIFICATION_RESOURCE_STRING = "led_notification_";
	private boolean mLEDNotificationEnabled;
	private String mLEDNotificationColor;
	
	/**
	 * User preference for notification sounds
	 */
	private static final String SOUNDS_RESOURCE_STRING = "sounds_";
	
	/**
	 * User lifestream data
	 */
	private long mLifestreamLastRead;
	
	public IdentityPreference()
	{
		super();		
		mAuthToken = new AuthToken();
		
		mService = AIM_SERVICE;
		mDevId = "";
		mSoundEnabled = true;
		// The defaults are normalised the same way as the setters, so the resource lookups work
		// before any preference is loaded. Globals.sContext must already be set when this runs.
		mSound = AIMUtils.removeSpaces(Globals.sContext.getResources().getString(R.string.sounds_default)).toLowerCase();
		mLEDNotificationEnabled = true;
		mLEDNotificationColor = Globals.sContext.getResources().getString(R.string.led_notification_default_color).toLowerCase();
	}


	/**
	 * @return the mInvisible
	 */
	public boolean isInvisible()
	{
		return mInvisible;
	}


	/**
	 * @param invisible the mInvisible to set
	 */
	public void setInvisible(boolean invisible)
	{
		this.mInvisible = invisible;
	}


	/**
	 * @return the mAutoSignIn
	 */
	public boolean isAutoSignIn()
	{
		return mAutoSignIn;
	}


	/**
	 * @param autoSignIn the mAutoSignIn to set
	 */
	public void setAutoSignIn(boolean autoSignIn)
	{
		this.mAutoSignIn = autoSignIn;
	}


	/**
	 * @return the mRememberPassword
	 */
	public boolean isRememberPassword()
	{
		return mRememberPassword;
	}
	
	public long getLifestreamLastRead()
	{
		return mLifestreamLastRead;	
	}
	
	public void setLifestreamLastRead(long timestamp)
	{
		mLifestreamLastRead = timestamp;	
	}

	/**
	 * @param rememberPassword the mRememberPassword to set
	 */
	public void setRememberPassword(boolean rememberPassword)
	{
		this.mRememberPassword = rememberPassword;
	}


	/**
	 * @return the mScreenName
	 */
	public String getScreenName()
	{
		return mScreenName;
	}


	/**
	 * @param screenName the mScreenName to set
	 */
	public void setScreenName(String screenName)
	{
		this.mScreenName = screenName;
	}


	/**
	 * @return the mPassword, decrypted from the stored encrypted password if needed
	 */
	public String getPassword()
	{
		if(StringUtil.isNullOrEmpty(mPassword) && !StringUtil.isNullOrEmpty(mEncryptedPassword))
		{
			try
			{
				// The plain password is decrypted lazily and cached in mPassword, so later calls
				// skip the decryption. If decryption throws, the error is only printed and
				// mPassword stays as it was, so the next call tries again.
				mPassword = Crypto.decrypt(AIMUtils.createUniqueKey(Globals.sContext), mEncryptedPassword);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
		
		return mPassword;
	}

	public void setEncryptedSessionKey(String encryptedSessionKey)
	{
		mEncryptedSessionKey = encryptedSessionKey;
	}
	/**
	 * @param password the mPassword to set
	 */
	public void setPassword(String password)
	{
		this.mPassword = password;
	}

	/**
	 * @return the mAuthToken
	 */
	public AuthToken getAuthToken()
	{
		return mAuthToken;
	}

	/**
	 * @param authToken the mAuthToken to set
	 */
	public void setAuthToken(AuthToken authToken)
	{
		this.mAuthToken = authToken;
	}
	
	/**
	 * @param encryptedA the encrypted "a" value to set on the auth token
	 */
	public void setEncryptedA(String encryptedA)
	{
		// The token may have been nulled by removeAuthCache(), so a fresh one is created before
		// the value is stored.
		if(mAuthToken == null)
			mAuthToken = new AuthToken();
		
		mAuthToken.setEncryptedA(encryptedA);
	}

	/**
	 * @return the mSessionKey, decrypted from the stored encrypted session key if needed
	 */
	public String getSessionKey()
	{
		if(StringUtil.isNullOrEmpty(mSessionKey) && !StringUtil.isNullOrEmpty(mEncryptedSessionKey))
		{
			try
			{
				// Same lazy decrypt-and-cache rule as getPassword(): a failure leaves mSessionKey
				// unchanged and is retried on the next call.
				mSessionKey = Crypto.decrypt(AIMUtils.createUniqueKey(Globals.sContext), mEncryptedSessionKey);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}		
		}
		
		return mSessionKey;
	}


	/**
	 * @param sessionKey the mSessionKey to set
	 */
	public void setSessionKey(String sessionKey)
	{
		this.mSessionKey = sessionKey;
	}

	public boolean hasAuthCache()
	{
		return (mAuthToken != null && !StringUtil.isNullOrEmpty(mAuthToken.geta()));
	}
	
	public void removeAuthCache()
	{
		// Only the plain copies and the token are cleared. mEncryptedPassword and
		// mEncryptedSessionKey are kept, so a later getPassword() or getSessionKey() can decrypt
		// them again. hasAuthCache() returns false afterwards because the token is null.
		mPassword = null;
		mAuthToken = null;
		mSessionKey = null;
	}
	
	public boolean isFacebook()
	{
		return mService.equals(FACEBOOK_SERVICE);
	}
	public boolean isAIM()
	{
		return mService.equals(AIM_SERVICE);
	}
	public boolean isLifestream()
	{
		return mService.equals(LIFESTREAM_SERVICE);
	}
	
	
	public String getProfileURL()
	{
		return mProfileURL;
	}


	public void setProfileURL(String profileURL)
	{
		this.mProfileURL = profileURL;
	}


	public String getFriendlyName()
	{
		return mFriendlyName;
	}


	public void setFriendlyName(String friendlyName)
	{
		this.mFriendlyName = friendlyName;
	}


	/**
	 * @return the mLastName
	 */
	public String getLastName()
	{
		return mLastName;
	}


	/**
	 * @param lastName the mLastName to set
	 */
	public void setLastName(String lastName)
	{
		this.mLastName = lastName;
	}


	/**
	 * @return the mFirstName
	 */
	public String getFirstName()
	{
		return mFirstName;
	}


	/**
	 * @param firstName the mFirstName to set
	 */
	public void setFirstName(String firstName)
	{
		this.mFirstName = firstName;
	}


	/**
	 * @return the mIconURL
	 */
	public String getIconURL()
	{
		return mIconURL;
	}


	/**
	 * @param iconURL the mIconURL to set
	 */
	public void setIconURL(String iconURL)
	{
		this.mIconURL = iconURL;
	}
	
	
	public String getLabel()
	{			
		// An empty friendly name always falls back to the screen name. Otherwise Facebook shows
		// the friendly name, AIM shows the screen name, and any other service, such as lifestream,
		// shows the friendly name.
		return StringUtil.isNullOrEmpty(mFriendlyName) ?
					mScreenName :  isFacebook() ? 
					mFriendlyName :  isAIM() ? 
					mScreenName : mFriendlyName;
	}


	public String getService()
	{
		return mService;
	}


	public void setService(String service)
	{
		this.mService = service;
	}	
		
	public void setEncryptedPassword(String encryptedPassword)
	{
		this.mEncryptedPassword = encryptedPassword;
	}


	public String getDevId()
	{
		return mDevId;
	}


	public void setDevId(String devId)
	{
		this.mDevId = devId;
	}


	public CSVList getCrossPostServiceIgnoreList()
	{
		return mCrossPostServiceIgnoreList;
	}


	public void setCrossPostServiceIgnoreList(String list)
	{
		// The raw string is wrapped in a new CSVList, replacing any earlier list.
		this.mCrossPostServiceIgnoreList = new CSVList(list);
	}
	
	public void setCrossPostServiceIgnoreList(CSVList list)
	{
		this.mCrossPostServiceIgnoreList = list;
	}
	
	public void setCrossPostHideFTUX(boolean hide)
	{
		mCrossPostHideFTUX = hide;
	}
	
	public boolean getCrossPostHideFTUX()
	{
		return mCrossPostHideFTUX;
	}

	public HashMap<String, String> getFacebookLongTermCookieMap() {
		return mFacebookLongTermCookieMap;
	}
	public void setFacebookLongTermCookie(String facebookLongTermCookie) {
		if(facebookLongTermCookie!=null){
			// Tokens are split on whitespace, and each token is split at its first '=', so "c=a=b"
			// gives key "c" and value "a=b". A repeated key keeps its last value. A null argument
			// leaves the previous map in place.
			StringTokenizer st = new StringTokenizer(facebookLongTermCookie);
			HashMap<String, String> setterMap = new HashMap<String, String>();
			while(st.hasMoreTokens()){
				String data = st.nextToken();
				int index = data.indexOf("=");
				if (index < 0)
					continue;
				String key = data.substring(0,index);
				String value = data.substring(index+1, data.length());
				setterMap.put(key, value);
				
			}
			mFacebookLongTermCookieMap = setterMap;
		}
	}


	public String getFetchBaseUrl()
	{
		return mFetchBaseUrl;
	}


	public void setFetchBaseUrl(String fetchBaseUrl)
	{
		this.mFetchBaseUrl = fetchBaseUrl;
	}


	public String getAIMSessionId()
	{
		return mAimSid;
	}


	public void setAIMSessionId(String aimSessionId)
	{
		this.mAimSid = aimSessionId;
	}


	public String getMyInfo()
	{
		return mMyInfo;
	}


	public void setMyInfo(String myInfo)
	{
		this.mMyInfo = myInfo;
	}


	public String getWellKnownUrls()
	{
		return mWellKnownUrls;
	}


	public void setWellKnownUrls(String wellKnownUrls)
	{
		this.mWellKnownUrls = wellKnownUrls;
	}
	
	public boolean isSortByName()
	{
		return mSortByName;
	}


	public void setSortByName(boolean sortByName)
	{
		mSortByName = sortByName;
	}


	public boolean isSessionAvailable()
	{
		// A session counts as available only when all four values are non-empty.
		// clearSessionInfo() nulls every one of them, so this returns false afterwards.
		return (!StringUtil.isNullOrEmpty(mFetchBaseUrl) && !StringUtil.isNullOrEmpty(mAimSid) && 
				!StringUtil.isNullOrEmpty(mMyInfo) && !StringUtil.isNullOrEmpty(mWellKnownUrls));
	}
	
	public void clearSessionInfo()
	{
		mFetchBaseUrl = null;
		mAimSid = null;
		mMyInfo = null;
		mWellKnownUrls = null;
	}
	
	
	/**
	 * Notification Sound Functionality
	 */
	
	/**
	 * @return the soundEnabled
	 */
	public boolean isSoundEnabled() 
	{
		return mSoundEnabled;
	}

	/**
	 * Set the user preference for sound notifications.
	 * 
	 * @param enabled
	 */
	public void setSoundEnabled(boolean enabled) 
	{
		this.mSoundEnabled = enabled;
	}
	
	/**
	 * Set the sound preference for a user:
	 * 
	 * @param sound
	 * @param fetchingStoredPref - Whether or not this is being fetched from persistent storage or it is a new preference.
	 */
	public void setSound(String sound, boolean fetchingStoredPref)
	{
		String s = AIMUtils.removeSpaces(sound);
		
		if(fetchingStoredPref)
		{
			//A stored value must still match one of the known sounds
			boolean soundSettingExists = false;
			
			String[] array = Globals.sContext.getResources().getStringArray(R.array.sounds);

			// The loop starts at 1, so the first entry of R.array.sounds is never accepted as a
			// stored value. The comparison ignores both spaces and case.
			for(int i=1; i<array.length; i++)
			{
				String soundString = AIMUtils.removeSpaces(array[i]);
				if(StringUtil.equalsIgnoreCase(s, soundString))
				{
					soundSettingExists = true;
					break;
				}
				
			}
			
			//If we didn't find a preference setting then use default:
			if(!soundSettingExists)
			{
				s = AIMUtils.removeSpaces(Globals.sContext.getResources().getString(R.string.sounds_default));				
			}
		}
		
		// The sound is kept lower-case with spaces removed so that it can be joined to "sounds_"
		// as a raw resource name. For example, "Soft Chime" becomes "softchime" and looks up
		// sounds_softchime. A new preference (fetchingStoredPref false) is stored without checking
		// it against the array.
		this.mSound = s.toLowerCase();					
	}
	
	/**
	 * A new lifestream identity for the account: its e-mail as screen name, its password in plain
	 * form, this device's id and its friendly name; the other fields keep their defaults.
	 */
	public static IdentityPreference createLifestreamIdentity(Account newAccount)
	{
		IdentityPreference newIdentity = new IdentityPreference();
		newIdentity.setScreenName(newAccount.getEmail());
		newIdentity.setPassword(newAccount.getPassword());
		newIdentity.setDevId(Session.getDevID());
		newIdentity.setFriendlyName(newAccount.getFriendlyName());
		newIdentity.setService(LIFESTREAM_SERVICE);
		return newIdentity;
	}

	/**
	 * Get the sound resource ID and return the sound that should be played for a user.
	 * 
	 * @return the raw resource ID of the selected sound
	 */
	public int getSoundResourceID()
	{
		String resourceString = SOUNDS_RESOURCE_STRING+mSound;
		
		// The resource is found by name at runtime, so renaming a raw sound file breaks this
		// lookup without any compile error. getIdentifier returns 0 when no resource matches.
		return Globals.sContext.getResources().getIdentifier(resourceString, "raw", Globals.sContext.getPackageName());
	}	
	
	/**
	 * Return a resourceID given a specific sound string.
	 * 
	 * @param sound
	 * @return the raw resource ID of the given sound
	 */
	public static int getSoundResourceID(String sound)
	{
		// The input is normalised the same way as setSound(), so a display name and a stored value
		// resolve to the same resource.
		String resourceString = SOUNDS_RESOURCE_STRING+AIMUtils.removeSpaces(sound).toLowerCase();
		
		return Globals.sContext.getResources().getIdentifier(resourceString, "raw", Globals.sContext.getPackageName());
	}
	
	/**
	 * Returns the global preference for sound notifications.
	 * 	
	 * @return the global preference for sound notifications
	 */
	public String getSound()
	{
		return mSound;
	}
	
	
	/**
	 * LED Notification Functionality
	 */

	
	/**
	 * @return if the LED flash preference is enabled
	 */
	public boolean isLEDNotificationEnabled() 
	{
		return mLEDNotificationEnabled;
	}

	/**
	 * Set the LED flash preference.
	 * 
	 * @param enabled
	 */
	public void setLEDNotoficationEnabled(boolean enabled) 
	{
		this.mLEDNotificationEnabled = enabled;
	}
	
	/**
	 * Set the LED Notification Color preference
	 * 
	 * @param color - The string resource color
	 * @param fetchingStoredPref - Whether or not this is being fetched from persistent storage or it is a new preference.
	 */
	public void setLEDNotificationColor(String color, boolean fetchingStoredPref)
	{
		if(fetchingStoredPref)
		{
			//A stored value must still match one of the known colors
			boolean colorSettingExists = false;
			
			String[] array = Globals.sContext.getResources().getStringArray(R.array.ledNotifications);

			//Start this loop at 1 because we dont want the first array element
			for(int i=1; i<array.length; i++)
			{
				if(StringUtil.equalsIgnoreCase(color, array[i]))
				{
					colorSettingExists = true;
					break;
				}
				
			}
			
			//If we didn't find a preference setting then use default:
			if(!colorSettingExists)
			{
				color = Globals.sContext.getResources().getString(R.string.led_notification_default_color);
			}
		}
		
		// The color is stored lower-case because it becomes part of the resource name
		// "led_notification_" + color.
		this.mLEDNotificationColor = color.toLowerCase();					
	}
	
	/**
	 * Returns the global preference for LED flash color
	 * 
	 * @return the global preference for LED flash color
	 */
	public String getLEDNotificationColor()
	{
		return mLEDNotificationColor;
	}
	
	public int getLEDNotificationColorRGB()
	{
		String colorResourceString = LED_NOTIFICATION_RESOURCE_STRING+mLEDNotificationColor;
		
		// The color resource is resolved by name, so each accepted color needs a matching
		// led_notification_<color> color resource.
		int resourceId = Globals.sContext.getResources().getIdentifier(colorResourceString, "color", Globals.sContext.getPackageName());		
	    
		return Globals.sContext.getResources().getColor(resourceId);
	}
	
	
}
