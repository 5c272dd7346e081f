package com.garrobex.mobile.models;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.AuthToken;
import com.garrobex.mobile.utils.CSVList;
import com.garrobex.mobile.utils.Crypto;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * The OSCAR Identity Preference class; models preferences that user has selected for
 * specific identity (screen name) on specific mobile device - one user (Account) 
 * may have a number of preferences based on how many identities that user uses.
 */
public class IdentityPreference
{
    private boolean mInvisible;
    private boolean mAutoSignIn;
    private boolean mRememberPassword;

    private String mPassword;
    private String mEncryptedPassword;

    /** 
     * Lifestream only: Last time Lifestream was read
     */
    private long mLifestreamLastRead;
    private AuthToken mAuthToken;

    /**
     * Session key, decrypted lazily from the encrypted session key.
     */
    private String mSessionKey;
    private String mEncryptedSessionKey;

    public static final String AIM_SERVICE = "aim";
    public static final String LIFESTREAM_SERVICE = "lifestream";
    public static final String FACEBOOK_SERVICE = "facebook";
    private HashMap<String, String> mFacebookLongTermCookieMap = null;

    /* 
     * Identity's friendly name.
     */
    private String mFriendlyName;

    /*
     * Identity's icon (image) URL.
     */
    private String mIconURL;

    /* 
     * Screen name associated with this preference
     */
    private String mScreenName;

    /* 
     * Profile URL associated with screen name in this preference
     */
    private String mProfileURL;

    /* 
     * Service name (aim, facebook, etc)
     */
    private String mService;

    /*
     * The device ID that set the preference.
     */
    private String mDevId;

    /*
     * The user's cross post service ignore list.
     */
    private CSVList mCrossPostServiceIgnoreList;
    
    /*
     * Hide or display the cross post first time user experience prompt.
     */
    private boolean mCrossPostHideFTUX;

    
    /**
     * Default constructor - create default IdentityPreference object.
     */
    public IdentityPreference()
    {
        // reset() replaces mAuthToken and mService, and the next two lines assign them again.
        // Fields that reset() leaves alone start at their Java defaults.
        reset();
        
        mScreenName = null;
        mService = AIM_SERVICE;
        mAuthToken = new AuthToken();
    }

    /**
     * Reset identity's preferences.
     */
    public void reset()
    {
        // Auto sign-in, screen name, friendly name, URLs, both encrypted values and the cross-post
        // settings are left unchanged here. Remember-password goes back to true, not false.
        mInvisible = false;
        mRememberPassword = true;
        mPassword = null;
        mLifestreamLastRead = 0;
        mAuthToken = new AuthToken();
        mSessionKey = null;
        mService = AIM_SERVICE;

        mDevId = "";
    }

    /**
     * Get value of the Invisible option for this identity.
     *  
     * @return true if this identity is explicitly set to be invisible.
     */
    public boolean isInvisible()
    {
        return mInvisible;
    }

    /**
     * Set value for the Invisible option.
     * 
     * @param invisible
     */
    public void setInvisible(boolean invisible)
    {
        mInvisible = invisible;
    }

    /**
     * Returns true if identity is set to autologin.
     */
    public boolean isAutoSignIn()
    {
        return mAutoSignIn;
    }

    /**
     * Sets identity to be autologin
     */
    public void setAutoSignIn(boolean autoSignIn)
    {
        mAutoSignIn = autoSignIn;
    }

    /**
     * Get value of the remember password option.
     * 
     * @return true if this identity is explicitly set to keep password saved.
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
     * Set value for the remember password option.
     * 
     * @param rememberPassword
     */
    public void setRememberPassword(boolean rememberPassword)
    {
        mRememberPassword = rememberPassword;
    }

    /**
     * Get associated screen name.
     * 
     * @return associated screen name.
     */
    public String getScreenName()
    {
        return mScreenName;
    }

    /**
     * Set associated screen name.
     * 
     * @param screenName associated screen name.
     */
    public void setScreenName(String screenName)
    {
        this.mScreenName = screenName;
    }
       
    /**
     * Get identity's password.
     * 
     * @return identity's password.
     */
    public String getPassword()
    {
        // The stored plain password wins. Decryption runs only while it is null or empty and an
        // encrypted value exists. Passing null or "" to setPassword therefore makes this getter
        // fall back to the encrypted value.
        if (StringUtils.isNullOrEmpty(mPassword) && !StringUtils.isNullOrEmpty(mEncryptedPassword))
        {
            try
            {
            	// The key is built from Globals.sContext, so the encrypted value can only be read
            	// where that key can be rebuilt. A successful result is cached in mPassword.
            	mPassword = Crypto.decrypt(Utils.createUniqueKey( Globals.sContext ), mEncryptedPassword);
            }
            catch (Exception e)
            {
                // On failure the exception is only printed and the old plain value is returned.
                // The next call tries to decrypt again, because mPassword is still empty.
                e.printStackTrace();
            }
        }
        return this.mPassword;
    }
   
    /**
     * Set encrypted session key. Actual session key gets decrypted when getSessionKey() API is called.
     * 
     * @param encryptedSessionKey new encrypted session key to set.
     * @see getSessionKey()
     */
    public void setEncryptedSessionKey(String encryptedSessionKey)
    {
        mEncryptedSessionKey = encryptedSessionKey;
    }
    
    /**
     * Set password.
     * 
     * @param password new password to set.
     */
    public void setPassword(String password)
    {
        mPassword = password;
    }

    /**
     * Get identity's cached authentication token
     * 
     * @return object representing cached authentication token data.
     */
    public AuthToken getAuthToken()
    {
        return mAuthToken;
    }

    /**
     * Set identity's authentication token
     * 
     * @param token authentication token data to set.
     */
    public void setAuthToken(AuthToken token)
    {
        mAuthToken = token;
    }

    /**
     * Get identity's cached session key
     * 
     * @return object representing cached session key data.
     */
    public String getSessionKey()
    {
        // Same lazy rule as getPassword: the plain key wins, and decryption runs only while it is
        // empty and an encrypted key is set. A failed decrypt is retried on the next call.
        if (StringUtils.isNullOrEmpty(mSessionKey) && !StringUtils.isNullOrEmpty(mEncryptedSessionKey))
        {
            try
            {
            	mSessionKey = Crypto.decrypt(Utils.createUniqueKey( Globals.sContext ), mEncryptedSessionKey);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return mSessionKey;
    }

    /**
     * Set identity's sessionKey
     * 
     * @param sessionKey session key to set.
     */
    public void setSessionKey(String sessionKey)
    {
        mSessionKey = sessionKey;
    }
    

    /**
     * Returns true if there is still authentication data cached for this identity.
     * 
     * @return true if authentication data is still cached.
     */
    public boolean hasAuthCache()
    {
        // mAuthToken may be null after removeAuthCache(), so it is checked before geta().
        return (mAuthToken != null && !StringUtils.isNullOrEmpty(mAuthToken.geta()));
    }

    /**
     * Remove all authentication cache.
     */
    public void removeAuthCache()
    {
        // Only the plain values are dropped. mEncryptedPassword and mEncryptedSessionKey stay set,
        // so the next getPassword() or getSessionKey() call decrypts them again.
        mPassword = null;
        mAuthToken = null;
        mSessionKey = null;
    }
    
    /**
     * Return true if identity's service is Facebook.
     * 
     * @return true if identity's service is Facebook.
     */
    public boolean isFacebook()
    {
    	// mService must not be null here or in isAIM() and isLifestream(). The constructor and
    	// reset() set it to AIM_SERVICE.
    	return mService.equals(FACEBOOK_SERVICE);
    }

    /**
     * Return true if identity's service is AIM.
     * 
     * @return true if identity's service is AIM.
     */
    public boolean isAIM()
    {
    	return mService.equals(AIM_SERVICE);
    }

    /**
     * Return true if identity is a Lifestream account.
     * 
     * @return true if identity is a Lifestream account.
     */
    public boolean isLifestream()
    {
    	return mService.equals(LIFESTREAM_SERVICE);
    }
    
    /**
     * Get associated profile URL.
     * 
     * @return associated profile URL.
     */
    public String getProfileURL()
    {
    	return mProfileURL;
    }
    
    /**
     * Set associated profile URL.
     * 
     * @param profileURL associated profile URL.
     */
    public void setProfileURL(String profileURL)
    {
    	mProfileURL = profileURL;
    }
    
    /**
     * Get associated friendly name.
     * 
     * @return associated friendly name.
     */
    public String getFriendlyName()
    {
        return mFriendlyName;
    }
    
    /**
     * Set associated friendly name.
     * 
     * @param friendlyName  name to set.
     */
    public void setFriendlyName(String friendlyName)
    {
        mFriendlyName = friendlyName;
    }
    
    /**
     * Get associated icon URL.
     * 
     * @return associated icon URL.
     */
    public String getIconURL()
    {
        return mIconURL;
    }
    
    /**
     * Set associated icon URL.
     * 
     * @param iconURL URL to set.
     */
    public void setIconURL(String iconURL)
    {
        mIconURL = iconURL;
    }
    
    /**
     * Returns label (friendly name) name associated with this IdentityPreference.
     * If friendly name is not set, will return screen name that was used
     * to create this IdentityPreference at the first place.
     * 
     * @return label (friendly name, or if not set, screen name). 
     */
    public String getLabel()
    {
        // An empty friendly name always gives the screen name. Otherwise AIM identities still show
        // the screen name, while Facebook, Lifestream and any other service show the friendly
        // name.
        return StringUtils.isNullOrEmpty(mFriendlyName) ? 
                mScreenName :
                    (isFacebook() ? mFriendlyName :
                         (isAIM() ? mScreenName : mFriendlyName));
    }

    /**
     * Get identity's service.
     * 
     * @return identity's service.
     */
    public String getService()
    {
        return mService;
    }

    /**
     * Set associated identity's service.
     * 
     * @param service associated service to set.
     */
    public void setService(String service)
    {
        mService = service;
    }

    /**
     * Set encrypted password. Actual password gets decrypted when getPassword() API is called.
     * 
     * @param encryptedPassword new encrypted password to set.
     * @see getPassword()
     */
    public void setEncryptedPassword(String encryptedPassword)
    {
        mEncryptedPassword = encryptedPassword;
    }

    /**
     * Get device id (unique to each device) for which this preference was set.
     * 
     * @return associated device id.
     */
    public String getDevId()
    {
    	return mDevId;
    }
    
    /**
     * Set associated device id.
     * 
     * @param devId associated device id.
     */
    public void setDevId(String devId)
    {
        mDevId = devId;
    }

    public CSVList getCrossPostServiceIgnoreList()
    {
        return mCrossPostServiceIgnoreList;
    }
    
    public void setCrossPostServiceIgnoreList(String list)
    {
        // The string is wrapped in a new CSVList. The getter returns null until one of these
        // setters is called.
        mCrossPostServiceIgnoreList = new CSVList(list);
    }

    public void setCrossPostServiceIgnoreList(CSVList list)
    {
        mCrossPostServiceIgnoreList = list;
    }

    public void setCrossPostHideFTUX(boolean hide)
    {
        mCrossPostHideFTUX = hide;
    }
    
    public boolean getCrossPostHideFTUX()
    {
        return mCrossPostHideFTUX;
    }
    
    /**
     * Create a new Lifestream IdentityPreference that corresponds to specified
     * Account.
     * @param newAccount
     * @return
     */
    public static IdentityPreference createLifestreamIdentity( Account newAccount)
    {
    	// The new identity keeps the reset() defaults, so remember-password is true. The password
    	// is stored in plain form, not encrypted.
    	IdentityPreference newIdentity = new IdentityPreference();
		
		newIdentity.setScreenName( newAccount.getEmail() );
		newIdentity.setPassword( newAccount.getPassword() );
        newIdentity.setDevId( Session.getDevID() );
        newIdentity.setFriendlyName( newAccount.getFriendlyName() );
		newIdentity.setService( IdentityPreference.LIFESTREAM_SERVICE );

		return newIdentity;
    }

    public HashMap<String, String> getFacebookLongTermCookieMap()
    {
        // Null until setFacebookLongTermCookie has been called with a non-null value.
        return mFacebookLongTermCookieMap;
    }

    public void setFacebookLongTermCookie(String facebookLongTermCookie)
    {
        // Whitespace-separated key=value pairs are kept in the map

        if(facebookLongTermCookie != null)
        {
            // Tokens are split on whitespace. Each token is cut at its first '=', so "a=1 b=x=y"
            // gives {a=1, b=x=y}. A repeated key keeps its last value.
            StringTokenizer st = new StringTokenizer(facebookLongTermCookie);

            HashMap<String, String> setterMap = new HashMap<String, String>();

            while (st.hasMoreTokens())
            {
                String data =  st.nextToken();
                int index = data.indexOf("=");
                if (index < 0)
                {
                    continue;
                }
                String key = data.substring(0, index);
                String value = data.substring(index + 1, data.length());
                setterMap.put(key, value);
            }

            // An empty string yields an empty map, not null. A null argument leaves the previous
            // map in place.
            mFacebookLongTermCookieMap = setterMap;
        }

    }

}
