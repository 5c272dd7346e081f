/*
 * Persists each account's settings in a SharedPreferences file named after its screen name, and
 * keeps the list of known names plus the last used one in Globals permanent state.
 * getAllIdentityPreferences loads every listed name once into the mAll cache through
 * getPreferenceByName. setCurrentIdentity picks and normalizes the active identity, and save
 * writes it back, encrypting the password, session key and auth token with mKey. The helpers for
 * searches, favorites, last-read time, ignore list and icon resolve the file through
 * getCurrentIdentityPrefs, and the cookie helpers push cookies into the WebView cookie store.
 */
package com.garrobex.mobile.models;

import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.data.User;
import com.garrobex.mobile.data.lifestream.TopicsList;
import com.garrobex.mobile.utils.CSVList;
import com.garrobex.mobile.utils.Crypto;
import com.garrobex.mobile.utils.StringUtils;
import com.garrobex.mobile.utils.Utils;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class IdentityManager {

	static public final String CLEAR_TEXT = "clearText";

	static public final String SCREEN_NAME = "screenName";
	/**
	 * Holds whichever file getPreferenceByName, save or saveLifestreamLastRead opened last; after
	 * getAllIdentityPreferences it points at the last listed name, and getCurrentIdentityPrefs
	 * falls back to it.
	 */
	private SharedPreferences mIdentityPrefs;
	static public final String FRIENDLY_NAME = "friendlyName";
	static public final String ICON_URL = "iconURL";
	static public final String INVISIBILITY = "invisibility";
	static public final String PROFILE_URL = "profileURL";
	static public final String LIFESTREAM_LAST_READ = "lifestreamLastRead";
	static public final String LIFESTREAM_RECENT_SEARCHES = "lifestreamRecentSearches";
	static public final String LIFESTREAM_FAVORITES = "lifestreamFavorites";

	static public final String SERVICE = "service";
	static public final String CROSS_POST_SERVICE_IGNORE_LIST = "crossPostServiceIgnoreList";

	static public final String SESSION_KEY = "sessionKey";
	static public final String AUTHENTICATION_TOKEN = "authToken";
	static public final String DEV_ID = "devId";

	static public final String PASSWORD = "password";
	static public final String CLIENT_AUTH_TIME = "clientAuthTime";
	static public final String HOST_AUTH_TIME = "hostAuthTime";
	static public final String AUTO_SIGNIN = "autoSignIn";
	static public final String REMEMBER_PASSWORD = "rememberPassword";
	
	static public final String MASKED = "masked";
	static public final String PASSWORD_MODE_FLAG = "passwordModeFlag";
	/**
	 * Serves both as the cookie URL and as the preferences key under which the cookie string is
	 * stored.
	 */
	static public final String FACEBOOK_COOKIE_URL = "facebook.com/";
	/**
	 * Appended after name= by clearFacebookCookies, so a listed cookie is written as, for example,
	 * locale=;.
	 */
	static public final String FACEBOOK_TEMP_COOKIE = ";";

	private List<IdentityPreference> mAll;
	private IdentityPreference mCurrentIdentity;
	/**
	 * Computed once per instance from Globals.sContext; save encrypts the password, session key
	 * and auth token with it, and getPreferenceByName passes the stored ciphertext on unchanged.
	 */
	private String mKey = Utils.createUniqueKey(Globals.sContext);
	static public final String SCREEN_NAME_LIST = "screenNames";

	private Session mSession;

	public IdentityManager()
	{
		mSession = Globals.getSession();
	}

	/**
	 * Static, so it reads the current list from permanent state on every call rather than from
	 * mAll.
	 */
	static public CSVList getScreenNameList()
	{
		String snList = Globals.getPermState(SCREEN_NAME_LIST);
		return new CSVList(snList);
	}

	/**
	 * Gets all user information for saved AIM accounts.
	 *
	 * @return a list of the saved identity preferences
	 */
	public List<IdentityPreference> getAllIdentityPreferences()
	{
		// The cache is built once; afterwards only save and remove in this class change it, so
		// names added to the list by other means are not picked up.
		if (mAll == null)
		{
			mAll = new ArrayList<IdentityPreference>();

			CSVList snList = getScreenNameList();
			String[] sna = snList.toArray();
			if (sna != null)
			{												
				for (String sn : sna)
				{
					// Blank entries are skipped rather than loaded as default identities.
					if (!StringUtils.isNullOrEmpty(sn))
					{
						IdentityPreference identityPref = getPreferenceByName(sn);

						mAll.add(identityPref);

						if ((Globals.sTrace & 4) != 0)
						{
							Log.d("libLifestream", "getAllIdentityPreferences: Got identity " + identityPref.getLabel());
						}
					}
				}
			}
		}
		return mAll;
	}

	/**
	 * Loads the saved preferences of the given screen name.
	 */
	private IdentityPreference getPreferenceByName(String screenName)
	{
		// Always returns an object: for an empty name every field stays unset, and for a name with
		// no saved file the getter defaults below apply.
		IdentityPreference identityPref = new IdentityPreference();
				
		if(!StringUtils.isNullOrEmpty(screenName))
		{
			// Mode 0 is Context.MODE_PRIVATE, and the file name is the screen name itself, so a
			// lookup only finds data saved under exactly this spelling.
			mIdentityPrefs = Globals.sContext.getSharedPreferences(screenName, 0);
			
			if(mIdentityPrefs!=null)
			{
				identityPref.setScreenName(screenName);
				// Auto sign-in and remember-password default to true for a name that has never
				// been saved.
				identityPref.setAutoSignIn(mIdentityPrefs.getBoolean(AUTO_SIGNIN, true));
				identityPref.setFriendlyName(mIdentityPrefs.getString(FRIENDLY_NAME, ""));
				identityPref.setIconURL(mIdentityPrefs.getString(ICON_URL, ""));
				identityPref.setProfileURL(mIdentityPrefs.getString(PROFILE_URL, ""));
				identityPref.setRememberPassword(mIdentityPrefs.getBoolean(REMEMBER_PASSWORD, true));
				// Since save always writes false, this reads false after any save.
				identityPref.setInvisible(mIdentityPrefs.getBoolean(INVISIBILITY, false)); //Invisibility flag is not persisted 
				identityPref.setLifestreamLastRead(mIdentityPrefs.getLong(LIFESTREAM_LAST_READ, 0));
				identityPref.setService(mIdentityPrefs.getString(SERVICE, "aim"));
				identityPref.setDevId(mIdentityPrefs.getString(DEV_ID, ""));
				identityPref.setCrossPostServiceIgnoreList(mIdentityPrefs.getString(CROSS_POST_SERVICE_IGNORE_LIST, ""));
				identityPref.setFacebookLongTermCookie(mIdentityPrefs.getString(FACEBOOK_COOKIE_URL, ""));

				String encryptedPassword = mIdentityPrefs.getString(PASSWORD, "");
				
				try
				{
					// Empty values count as absent: save writes empty strings when
					// remember-password is off, and those are not passed on.
					if(!StringUtils.isNullOrEmpty(encryptedPassword))
						identityPref.setEncryptedPassword(encryptedPassword);
					
					// The auth token is restored only together with a non-empty session key, and
					// only when the identity already holds a token object to receive it.
					if(mIdentityPrefs.contains(SESSION_KEY) && mIdentityPrefs.contains(AUTHENTICATION_TOKEN))
					{
						String encryptedSessionKey = mIdentityPrefs.getString(SESSION_KEY, "");
						
						if(!StringUtils.isNullOrEmpty(encryptedSessionKey))
						{
							identityPref.setEncryptedSessionKey(encryptedSessionKey);
							String authToken = mIdentityPrefs.getString(AUTHENTICATION_TOKEN, "");
							if(!StringUtils.isNullOrEmpty(authToken))
							{
								if (identityPref.getAuthToken()!=null)
									identityPref.getAuthToken().setEncryptedA(authToken);
							}
						}						
					}
					
					// Both times must be stored before either is applied, so the 0 defaults are
					// never used.
					if(mIdentityPrefs.contains(HOST_AUTH_TIME) && mIdentityPrefs.contains(CLIENT_AUTH_TIME))
					{
						long hostTime = mIdentityPrefs.getLong(HOST_AUTH_TIME, 0);

						long clientTime = mIdentityPrefs.getLong(CLIENT_AUTH_TIME, 0);
						
						if(identityPref.getAuthToken()!=null)
						{
							identityPref.getAuthToken().setHostTime(hostTime);
							identityPref.getAuthToken().setClientTime(clientTime);
						}
					}
					
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
		return identityPref;
	}

	/**
	 * Save identity state
	 */
	public void save()
	{
		// Nothing is written without a current identity that has a screen name, since that name
		// selects the file.
		if(mCurrentIdentity!=null && !StringUtils.isNullOrEmpty(mCurrentIdentity.getScreenName()))
		{
			mIdentityPrefs = Globals.sContext.getSharedPreferences(mCurrentIdentity.getScreenName(), 0);
			try
			{
				CSVList snList = getScreenNameList();
				// Adds the name only once; saving the same account twice leaves the list
				// unchanged.
				if (!snList.contains(mCurrentIdentity.getScreenName()))
		    	{
		    		//Persist the newly logged in user's screenname
		    		snList.add(mCurrentIdentity.getScreenName());
		    	}
				// SCREEN_NAME records this account as the last signed-on one for
				// getLastSignedOnScreenName.
				Globals.putPermState(SCREEN_NAME, mCurrentIdentity.getScreenName());
	    		Globals.putPermState(SCREEN_NAME_LIST, snList.toString());
			
				SharedPreferences.Editor snEditor = mIdentityPrefs.edit();
				
				// Save the password if the remember password option is chosen
				if (mCurrentIdentity.isRememberPassword()) 
				{
					if(!StringUtils.isNullOrEmpty(mCurrentIdentity.getPassword()))
						snEditor.putString(PASSWORD, Crypto.encrypt(mKey, mCurrentIdentity.getPassword()));

					// Session key and auth token come from the session, not the identity, so they
					// are whatever the session holds at save time.
					if (!StringUtils.isNullOrEmpty(mSession.getSessionKey()))
	    				snEditor.putString(SESSION_KEY, Crypto.encrypt(mKey, mSession.getSessionKey()));

	    			if (mSession.getAuthToken() != null)
	    			{
	    				if (!StringUtils.isNullOrEmpty(mSession.getAuthToken().geta()))
	    				{
	    					snEditor.putString(AUTHENTICATION_TOKEN, Crypto.encrypt(mKey, mSession.getAuthToken().geta()));
	    					snEditor.putLong(HOST_AUTH_TIME, mSession.getAuthToken().getHostTime());
	    					snEditor.putLong(CLIENT_AUTH_TIME, mSession.getAuthToken().getClientTime());
	    				}
	    			}

				} 
				else 
				{
					// Overwrites rather than deletes, leaving the keys present but empty, which
					// getPreferenceByName ignores.
					snEditor.putString(PASSWORD, "");
					snEditor.putString(SESSION_KEY, "");
					snEditor.putString(AUTHENTICATION_TOKEN, "");
				}

				snEditor.putBoolean(AUTO_SIGNIN, mCurrentIdentity.isAutoSignIn());
				
				snEditor.putBoolean(REMEMBER_PASSWORD, mCurrentIdentity.isRememberPassword());

				snEditor.putBoolean(INVISIBILITY, false); //Invisibility flag is not preserved upon sign out
				
				snEditor.putLong(LIFESTREAM_LAST_READ, mCurrentIdentity.getLifestreamLastRead());
				snEditor.putString(FRIENDLY_NAME, mCurrentIdentity.getFriendlyName());
				snEditor.putString(ICON_URL, mCurrentIdentity.getIconURL() );
				snEditor.putString(PROFILE_URL, mCurrentIdentity.getProfileURL() );
				snEditor.putString(SERVICE, mCurrentIdentity.getService());
				snEditor.putString(DEV_ID, mCurrentIdentity.getDevId());
				CSVList crossPostServiceIgnoreList = mCurrentIdentity.getCrossPostServiceIgnoreList();
				if (crossPostServiceIgnoreList != null)
				{
					snEditor.putString(CROSS_POST_SERVICE_IGNORE_LIST, crossPostServiceIgnoreList.toString());
				}
				// Copies the WebView cookies for the cookie URL into both the identity and the
				// file, so a later getPreferenceByName hands them to setFacebookLongTermCookie.
				if(mCurrentIdentity.isFacebook())
				{
					try
				  	{
						CookieManager cookieManager = CookieManager.getInstance();
						if (cookieManager != null)
						{
							String cookies = cookieManager.getCookie(FACEBOOK_COOKIE_URL);
							if (mCurrentIdentity != null && !StringUtils.isNullOrEmpty(cookies))
							{
								mCurrentIdentity.setFacebookLongTermCookie(cookies);
								snEditor.putString(FACEBOOK_COOKIE_URL, cookies);
							}
						}
				  	}
				  	catch (IllegalStateException e)
					{
				  		// Logged only, so a cookie failure still lets the commit below run.
				  		e.printStackTrace();
				  		// Ignore exception
					}
				  	catch (Exception e)
					{
				  		e.printStackTrace();
				  		// Ignore exception
					}
	  			}
				
				// commit writes synchronously; every put above takes effect only here.
				snEditor.commit();
			
				// mAll is the cache built by getAllIdentityPreferences, so that call has to come
				// first for a newly saved identity to be added to it.
				if (!mAll.contains(mCurrentIdentity))
				{
					mAll.add(mCurrentIdentity);
				}
			} 
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	public static String getLastSignedOnScreenName()
	{
		return Globals.getPermState(SCREEN_NAME);
	}

	public IdentityPreference getCurrentIdentity() 
	{
		return mCurrentIdentity;
	}

	public void setCurrentIdentity(IdentityPreference currentPreference)
	{
		if(currentPreference==null)
			throw new InvalidParameterException("Current identity cannot be null");
		
		mCurrentIdentity = currentPreference;

		String screenName = mCurrentIdentity.getScreenName();
		
		// Strips all spaces and lowercases, e.g. "My Name" becomes "myname"; save then uses this
		// form as the file name and the list entry.
		if(!StringUtil.isNullOrEmpty(screenName))
			mCurrentIdentity.setScreenName(screenName.replaceAll(" ", "").toLowerCase());

		if ((Globals.sTrace & 4) != 0)
		{
			Log.d("libLifestream", "setCurrentIdentity: " + currentPreference.getLabel());
		}
		
		// Pushes stored cookies into the WebView store only when the identity has a cookie map.
		if (mCurrentIdentity.isFacebook())
		{
			if (mCurrentIdentity.getFacebookLongTermCookieMap()!=null)
				setCurrentIdentitysFacebookCookies();
		}		
	}

	/**
	 * Only forgets the active identity; mAll and mIdentityPrefs stay as they are.
	 */
	public void cleanup()
	{
		mCurrentIdentity = null;
	}
	
	public void saveLifestreamLastRead()
	{
		if(mCurrentIdentity!=null){
			//Reload the prefs for the current screen name
			if (!StringUtils.isNullOrEmpty(mCurrentIdentity.getScreenName()))
			{
				// When the screen name is empty, the file last opened by another method is written
				// instead.
				mIdentityPrefs = Globals.sContext.getSharedPreferences(mCurrentIdentity.getScreenName(), 0);
			}
			if(mIdentityPrefs != null)
			{
				SharedPreferences.Editor snEditor = mIdentityPrefs.edit();
				snEditor.putLong(LIFESTREAM_LAST_READ, mCurrentIdentity.getLifestreamLastRead());
				snEditor.commit();
			}
		}
	}
	
	private SharedPreferences getCurrentIdentityPrefs()
	{
		// Falls back to mIdentityPrefs, which is null until some file has been opened, so callers
		// either check for null or, in getFavorites, catch the exception.
		if (mCurrentIdentity != null && !StringUtils.isNullOrEmpty(mCurrentIdentity.getScreenName()))
			return Globals.sContext.getSharedPreferences(mCurrentIdentity.getScreenName(), 0);
		return mIdentityPrefs;
	}
	
	public TopicsList getRecentSearches()
	{
		// Reads from the current identity's preferences.
		SharedPreferences prefs = getCurrentIdentityPrefs();
		return new TopicsList(1, prefs != null ? prefs.getString(LIFESTREAM_RECENT_SEARCHES, null) : null);
	}
	
	public void saveRecentSearches(TopicsList recentTopicsList)
	{
		SharedPreferences prefs = getCurrentIdentityPrefs();
		if (prefs == null)
			return;
		SharedPreferences.Editor snEditor = prefs.edit();
		snEditor.putString(LIFESTREAM_RECENT_SEARCHES, recentTopicsList.toJSONString());
		snEditor.commit();
	}
	
	public TopicsList getFavorites()
	{
		String favoritesJSONString = null;
		try
		{
			// With no preferences open this call throws, and the catch turns that into a null
			// string too.
			favoritesJSONString = getCurrentIdentityPrefs().getString(LIFESTREAM_FAVORITES, null);
		}
		catch(Exception e){} // ignore a value that cannot be read as a string
				
		return new TopicsList(favoritesJSONString);
	}
	
	public void saveFavorites(TopicsList favorites)
	{
		SharedPreferences prefs = getCurrentIdentityPrefs();
		if (prefs == null)
			return;
		SharedPreferences.Editor snEditor = prefs.edit();
		snEditor.putString(LIFESTREAM_FAVORITES, favorites.toJSONString());
		snEditor.commit();	
	}
	
	/**
	 * Tries to find the correct IdentityPreferences using the AIM ID
	 * @param AIMId
	 * @return IdentityPreferences object for the AIM ID
	 * If identity does not exist on the Preference stack a call is made to find the identity 
	 * prefs persisted in shared Preferences.  
	 */
	public IdentityPreference getIdentityWithAimId(String AIMId)
	{
		
		IdentityPreference identityToFind = null;
		
		// Matches case-insensitively against the cached list first; without a built cache every
		// lookup goes to the file.
		if (mAll != null)
		{
			for(IdentityPreference identity : mAll)
			{
				if(identity.getScreenName().equalsIgnoreCase(AIMId))
				{
					identityToFind = identity;
					break;
				}
			}
		}
		
		// Falls back to loading from disk, so the result is never null, even for a name that was
		// never saved.
		if(identityToFind==null)
			identityToFind = getPreferenceByName(AIMId);
			
		return identityToFind;
	}
	
	/**
	 * Removes the name from the cache and the list only; that name's own preferences file is left
	 * in place.
	 */
	public void remove(String screenName)
	{
		IdentityPreference prefToRemove = getIdentityWithAimId(screenName); 
		if(prefToRemove!=null)
			mAll.remove(prefToRemove);

		CSVList snList = getScreenNameList();
   		if (snList.contains(screenName))
    	{
   			snList.remove(screenName);
    	}

   		Globals.putPermState(SCREEN_NAME_LIST,  snList.toString());
	}

	public void saveCrossPostServiceIgnoreList() 
	{
		if (mCurrentIdentity != null)
		{
			CSVList crossPostServiceIgnoreList = mCurrentIdentity.getCrossPostServiceIgnoreList();
			SharedPreferences prefs = getCurrentIdentityPrefs();
			if(crossPostServiceIgnoreList != null && prefs != null)
			{
				SharedPreferences.Editor snEditor = prefs.edit();
				snEditor.putString(CROSS_POST_SERVICE_IGNORE_LIST, crossPostServiceIgnoreList.toString());
				snEditor.commit();	
			}
	    }
	}
	
	/**
	 * Stores the buddy icon of the passed user in the current AIM identity and saves it.
	 *
	 * @param aUser , with icon urls
	 */
	public void updateBuddyIcon(User aUser)
	{
		if (mCurrentIdentity != null)
		{
			// Only isAIM() identities get the icon stored; for others the call does nothing.
			if (mCurrentIdentity.isAIM())
			{
			    String profileImageLocation = aUser.getBuddyIconURL();
			
			    ImagePool localPool = mSession.getImagePool();
			
			    // The image is saved locally through the session's image pool before the URL is
			    // recorded.
			    localPool.saveImageLocally(Globals.sContext, profileImageLocation);
			
			    mCurrentIdentity.setIconURL(profileImageLocation);

			    SharedPreferences prefs = getCurrentIdentityPrefs();
			    if (prefs != null)
			    {
			        SharedPreferences.Editor snEditor = prefs.edit();
			    
			        snEditor.putString(ICON_URL, profileImageLocation);

			        snEditor.commit();
			    }
			}	
		} 
	}
	
	public void clearFacebookCookies()
	{
		Set<String> cookieNameSet;
		
		// Uses the stored cookie names when a map exists, otherwise a fixed set of seven names.
		if (mCurrentIdentity!=null && mCurrentIdentity.getFacebookLongTermCookieMap()!=null)
			cookieNameSet = mCurrentIdentity.getFacebookLongTermCookieMap().keySet();
		else
		{
			cookieNameSet = new HashSet <String> ();
			cookieNameSet.add("datr");cookieNameSet.add("cur_max_lag");cookieNameSet.add("L");cookieNameSet.add("m_user");
			cookieNameSet.add("made_write_conn");cookieNameSet.add("W");cookieNameSet.add("locale");
		}
		
		Iterator<String> iterator = cookieNameSet.iterator(); 
		
		// createInstance has to run before CookieSyncManager.getInstance, which the sync call
		// below relies on.
		CookieSyncManager.createInstance(Globals.sContext);
		                          
		while (iterator.hasNext()) 
		{
			String key = iterator.next();
			CookieManager.getInstance().setCookie(FACEBOOK_COOKIE_URL, key +"=" +FACEBOOK_TEMP_COOKIE);	
		}	                          
		
		// sync pushes the overwritten cookies to persistent storage.
		CookieSyncManager.getInstance().sync();  
	}
	
	/**
	 * Writes each stored pair as name=value for the cookie URL, then syncs, as
	 * clearFacebookCookies does but with the saved values.
	 */
	private void setCurrentIdentitysFacebookCookies()
	{
		if (mCurrentIdentity != null)
		{
			HashMap<String, String> cookies = mCurrentIdentity.getFacebookLongTermCookieMap();
			
			if (cookies!=null)
			{
				Set<String> cookieNameSet = cookies.keySet();

				Iterator<String> iterator = cookieNameSet.iterator(); 

				CookieSyncManager.createInstance(Globals.sContext);

				while (iterator.hasNext()) 
				{
					String key = iterator.next();
					String value = cookies.get(key);
					CookieManager.getInstance().setCookie(FACEBOOK_COOKIE_URL, key +"=" +value);	
				}	                          

				CookieSyncManager.getInstance().sync();  
			}
		}
	}
}
