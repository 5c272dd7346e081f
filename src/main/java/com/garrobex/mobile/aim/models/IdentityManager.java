/*
 * Keeps each signed-in identity's settings in an Android SharedPreferences file named after its
 * screen name, and tracks the current identity plus a lazily built list of all known identities. A
 * global comma-separated screen-name list drives the process: getAllIdentityPreferences walks that
 * list and builds each IdentityPreference through getPreferenceByName. save writes the current
 * identity back to its file and adds its name to the list. Session events from the EventManager
 * feed setCurrentIdentitySessionInfo, and most save methods return without effect until
 * setCurrentIdentity has been called. The shared _identityPrefs field is reassigned by nearly
 * every method to whichever identity file it opened last.
 */
package com.garrobex.mobile.aim.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.User;
import com.garrobex.mobile.aim.events.LEDPreferenceEvent;
import com.garrobex.mobile.aim.events.SessionEvent;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.aim.utils.CSVList;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.util.StringUtil;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * 
 * Manages the stored preferences of the identities that have
 * signed in and tracks the current identity.
 *
 */

public class IdentityManager
{            
                
    /**
     * Preference key for the contact sort flag; getPreferenceByName reads it with a default of
     * true, and saveSortByNameSettings writes it from a background thread.
     */
    public static final  String   SORT_CONTACTS_BY_NAME                  = "sort_contacts_by_name_or_presence";

    /**
     * Serves as the cookie URL when cookies are read in save and overwritten in the two cookie
     * methods; save also uses it as a preference key for the stored cookie string.
     */
    public static final  String   FACEBOOK_COOKIE_URL                    = "facebook.com/";
    
    /**
     * clearFacebookCookies appends this after "name=" when it overwrites each cookie name.
     */
    public static final  String   FACEBOOK_TEMP_COOKIE                   = ";";
    
    /**
     * Global Preferences
     */
    
    public static final String     SCREEN_NAME                           = "screenName";    // last signed on screen name
    
    /**
     * Stored in global perm state as the string form of a CSVList. save appends to it, remove
     * deletes from it, and getAllIdentityPreferences reads it to know which per-name files to
     * open.
     */
    public static final String     SCREEN_NAME_LIST                      = "screenNames";   // List of screen names that have been logged in at least once
    
    /**
     * Individual Preference Key names
     */
    public static final String     FRIENDLY_NAME                         = "friendlyName";

    public final static String     FIRST_NAME                            = "firstName"; 

    public final static String     LAST_NAME                             = "lastName"; 
    
    public static final String     ICON_URL                              = "iconURL";
   
    public static final String     PROFILE_URL                           = "profileURL";

    public static final String     SERVICE                               = "service";

    public static final String     DEV_ID                                = "devId";

    public static final String     CROSS_POST_SERVICE_IGNORE_LIST        = "crossPostServiceIgnoreList";
    
    /**
     * getPreferenceByName reads this with a default of false, but save always writes false,
     * whatever the in-memory identity holds.
     */
    public static final String     INVISIBILITY                          = "invisibility";
    
    /**
     * Holds the session key encrypted with mKey; getPreferenceByName restores it only when
     * AUTHENTICATION_TOKEN is also present in the file.
     */
    public static final String     SESSION_KEY                           = "sessionKey";
    
    /**
     * Holds the password encrypted with mKey; save writes it only while REMEMBER_PASSWORD is on
     * and blanks it otherwise.
     */
    public static final String     PASSWORD                              = "password";
    
    public static final String     PASSWORD_MODE_FLAG                    = "passwordModeFlag";
    
    /**
     * Stored encrypted with mKey, and read back only as part of the SESSION_KEY branch in
     * getPreferenceByName.
     */
    public static final String     AUTHENTICATION_TOKEN                  = "authToken";
    
    /**
     * HOST_AUTH_TIME and CLIENT_AUTH_TIME are written as longs together with the token, and
     * applied on load only when both keys exist.
     */
    public static final String     HOST_AUTH_TIME                        = "hostAuthTime";
    
    public static final String     CLIENT_AUTH_TIME                      = "clientAuthTime";
        
    public static final String     AUTO_SIGNIN                           = "autoSignIn";
    
    /**
     * When this flag is false, save overwrites PASSWORD, SESSION_KEY and AUTHENTICATION_TOKEN with
     * empty strings.
     */
    public static final String     REMEMBER_PASSWORD                     = "rememberPassword"; 
 
    public static final String     CLEAR_TEXT                            = "clearText";
    
    public static final String     MASKED                                = "masked";
        
    public static final String     LED_NOTIFICATION                      = "led_notification";

    public static final String     LED_NOTIFICATION_COLOR                = "led_notification_color";
        
    public static final String     SOUND                                 = "sound";
    
    public static final String     SOUND_NAME                            = "sound_name";
    
    /**
     * Stored as a long, read with a default of 0, and written both by save and by
     * saveLifestreamLastRead.
     */
    public static final String     LIFESTREAM_LAST_READ                  = "lifestreamLastRead";
    
    public static final String     LIFESTREAM_RECENT_SEARCHES            = "lifestreamRecentSearches";
    
    public static final String     LIFESTREAM_FAVORITES                  = "lifestreamFavorites";
        
    /**
     * The identity that save and the other save and update methods act on; setCurrentIdentity sets
     * it and cleanup clears it to null.
     */
    private IdentityPreference _currentIdentity;
    
    /**
     * Shared across methods and reassigned to the file of whichever screen name was opened last.
     * Methods that find an empty screen name fall back to whatever file this still points at.
     */
    private SharedPreferences _identityPrefs;
    
    /**
     * Cache of every known identity; it stays null until getAllIdentityPreferences first runs, and
     * save and remove update it only after it has been built.
     */
    private List<IdentityPreference> _all;
    
    private Session mSession;
    /**
     * Key passed to Crypto.encrypt for the password, session key and auth token; it is computed
     * once in the constructor, so every write from this instance uses the same key.
     */
    private String mKey;         

    /**
     * Null when no session existed at construction; then no listener is registered and cleanup
     * skips removing one.
     */
    private EventManager mEventManager;
    
    public IdentityManager()
    {                                                     

        // The key is built from the application context, so Globals.sContext must already be set
        // when an IdentityManager is created.
        this.mKey = AIMUtils.createUniqueKey(Globals.sContext);
        this.mSession = Globals.getSession();
        this.mEventManager = this.mSession != null ? this.mSession.getEventManager() : null;
        if (this.mEventManager != null)
        {
            // The listener field is declared further down, but Java runs field initializers before
            // the constructor body, so mSessionEventListener is already non-null here.
            this.mEventManager.addEventListener(mSessionEventListener);
        }    
    }
    
    /**
     * Reads the comma-separated screen-name list from perm state and wraps it in a CSVList;
     * callers change the copy and must write it back with putPermState to persist changes.
     */
    public static CSVList getScreenNameList()
    {
        final String list = Globals.getPermState(SCREEN_NAME_LIST);
        return new CSVList(list);
    }
    
    /**
     * Builds the list only on the first call and returns the same list object afterwards, so later
     * file changes do not appear unless save or remove edit the cache. Entries follow the order of
     * the stored screen-name list, and empty names are skipped.
     */
    public List<IdentityPreference> getAllIdentityPreferences() 
    {
        
        if (_all == null)
        {        
            _all = new ArrayList<IdentityPreference>();
            CSVList snList = getScreenNameList();
            
            String[] snArray = snList.toArray();
            IdentityPreference pref;
            if (snArray != null)
            {
                for (String sn : snArray)
                {
                    
                    if (!StringUtil.isNullOrEmpty(sn)) 
                    {                    
                        // getSharedPreferences returns an object even for a name that has no file
                        // yet, so a non-empty name yields a non-null preference, and the getLabel
                        // call below relies on that.
                        pref = getPreferenceByName(sn);
                
                        _all.add(pref);

                        if (Globals.tracing(4))
                        {
                            Log.d ("aim", "getAllIdentityPreferences: Got identity " + 
                                    pref.getLabel());
                        }
                    }           
                }
            }
        }
        
        return _all;
    }
    
    /**
     * Returns null for a null or empty name; otherwise it builds an IdentityPreference from the
     * file named after the name, filling in defaults for missing keys (for example "aim" for the
     * service and true for the sound, LED, sort and auto sign-in flags). As a side effect,
     * _identityPrefs is left pointing at that file.
     */
    private IdentityPreference getPreferenceByName(String name) 
    {
        IdentityPreference pref = null;
        
        if (!StringUtil.isNullOrEmpty(name)) 
        {                    
            _identityPrefs = Globals.sContext.getSharedPreferences(name, Context.MODE_PRIVATE);
                                               
            if (_identityPrefs != null)
            {
                pref = new IdentityPreference();
                
                
                pref.setSoundEnabled(_identityPrefs.getBoolean(SOUND, true));
                // The default sound name comes from a string resource, so an identity that never
                // chose a sound still gets a non-empty value.
                pref.setSound(_identityPrefs.getString(SOUND_NAME, 
                        Globals.sContext.getResources().getString(
                            R.string.sounds_default)), true);
                
                pref.setLEDNotoficationEnabled(_identityPrefs.getBoolean(
                    LED_NOTIFICATION, true));
                pref.setLEDNotificationColor(_identityPrefs.getString(
                    LED_NOTIFICATION_COLOR, Globals.sContext.getResources().
                    getString(R.string.led_notification_default_color)), true);
                
                pref.setSortByName(_identityPrefs.getBoolean(SORT_CONTACTS_BY_NAME, true));
                                                                
                // The name passed in is used as the screen name as given; loading does not
                // lower-case it or remove spaces the way setCurrentIdentity does.
                pref.setScreenName(name);
                
                pref.setAutoSignIn(_identityPrefs.getBoolean(AUTO_SIGNIN, true));
                
                pref.setFriendlyName(_identityPrefs.getString(FRIENDLY_NAME, ""));
                
                pref.setFirstName(_identityPrefs.getString(FIRST_NAME, ""));
                
                pref.setLastName(_identityPrefs.getString(LAST_NAME, ""));
                
                
                pref.setIconURL(_identityPrefs.getString(ICON_URL, ""));
                
                pref.setProfileURL(_identityPrefs.getString(PROFILE_URL, ""));
                
                pref.setRememberPassword(_identityPrefs.getBoolean(REMEMBER_PASSWORD, true));
                
                pref.setInvisible(_identityPrefs.getBoolean(INVISIBILITY, false));
                
                pref.setLifestreamLastRead(_identityPrefs.getLong(LIFESTREAM_LAST_READ, 0));
                
                pref.setService(_identityPrefs.getString(SERVICE, "aim"));
                
                pref.setDevId(_identityPrefs.getString(DEV_ID, ""));
                
                pref.setCrossPostServiceIgnoreList(_identityPrefs.getString(CROSS_POST_SERVICE_IGNORE_LIST, ""));
                 
                // Stored credentials are passed in their encrypted form to the setEncrypted
                // setters. If any setter inside the try throws, the remaining credential steps are
                // skipped, but the session fields after the catch still load.
                String pass = _identityPrefs.getString(PASSWORD, "");
                try 
                {
                
                    if (!StringUtil.isNullOrEmpty(pass)) 
                    {
                        pref.setEncryptedPassword(pass);                     
                    }                   
                    
                    // The session key needs both keys to be present and a non-empty session key
                    // value; the token is nested inside that branch, so a stored token without a
                    // session key is ignored.
                    if (_identityPrefs.contains(SESSION_KEY) && _identityPrefs.contains(AUTHENTICATION_TOKEN))
                    {
                        String sessionKey = _identityPrefs.getString(SESSION_KEY, "");
                        if (!StringUtil.isNullOrEmpty(sessionKey))
                        {
                            pref.setEncryptedSessionKey(sessionKey); 
                            
                            String a = _identityPrefs.getString(AUTHENTICATION_TOKEN, "");
                            if (!StringUtil.isNullOrEmpty(a))
                            {
                                pref.setEncryptedA(a);                                
                            }
                           
                        }
                    }
                    
                    // The times are applied only if the token step produced an auth token object;
                    // otherwise the stored times are read and then dropped.
                    if (_identityPrefs.contains(HOST_AUTH_TIME) && _identityPrefs.contains(CLIENT_AUTH_TIME))
                    {
                        long hostTime = _identityPrefs.getLong(HOST_AUTH_TIME, 0);
                        
                        long clientTime = _identityPrefs.getLong(CLIENT_AUTH_TIME, 0);
                        if (pref.getAuthToken() != null)
                        {
                            pref.getAuthToken().setHostTime(hostTime);
                            pref.getAuthToken().setClientTime(clientTime);
                        }
                    }
                    
                     
                }
                catch (Exception e) 
                {
                    e.printStackTrace();
                }     
                
                // These session keys have no constants and are written by the
                // setCurrentIdentitySessionInfo methods; each value is null when the key is
                // absent.
                pref.setFetchBaseUrl(_identityPrefs.getString("fetchBaseUrl", null));
                pref.setAIMSessionId(_identityPrefs.getString("aimSid", null));
                pref.setMyInfo(_identityPrefs.getString("myInfo", null));
                pref.setWellKnownUrls(_identityPrefs.getString("wellKnownUrls", null));
            }                
            
        }
        
        return pref;
    }
    
    /**
     * Writes the current identity to its own file. It does nothing when there is no current
     * identity, when isFacebook is true, or when the screen name is empty. Exceptions are caught
     * and printed, so a failure part way through can leave perm state updated while the
     * per-identity file is not.
     */
    public void save() 
    {       
        if (_currentIdentity != null  && 
            !_currentIdentity.isFacebook() &&
           !StringUtil.isNullOrEmpty(_currentIdentity.getScreenName())) 
        {
            _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                Context.MODE_PRIVATE); 
                        
            try
            {
                CSVList snList = getScreenNameList();
                // The check ignores case, so a list holding "Bob" does not get a second entry
                // "bob".
                if (!snList.containsIgnoreCase(_currentIdentity.getScreenName()))
                {
                    snList.add(_currentIdentity.getScreenName());
                }
                // Both perm-state values are written before the editor batch is committed, so the
                // name list and the last signed-on name are updated even if the later commit does
                // not happen.
                Globals.putPermState(SCREEN_NAME, _currentIdentity.getScreenName());
                Globals.putPermState(SCREEN_NAME_LIST, snList.toString());             
               
                SharedPreferences.Editor editor = _identityPrefs.edit(); 
                if (_currentIdentity.isRememberPassword())
                {
                    if (!StringUtil.isNullOrEmpty(_currentIdentity.getPassword())) 
                    { 
                        // Only a non-empty ciphertext is stored; if encryption yields nothing, the
                        // password saved earlier stays in the file.
                        String cryptopassword = Crypto.encrypt(mKey, _currentIdentity.getPassword());
                        if (!StringUtil.isNullOrEmpty(cryptopassword))
                        {
                            editor.putString(PASSWORD, cryptopassword);
                        }
                    }
                    
                    // The session key and token come from the live session, not from the identity.
                    // They are stored encrypted and also set on the identity in encrypted form, so
                    // memory matches what getPreferenceByName would load.
                    if (!StringUtil.isNullOrEmpty(mSession.getSessionKey()))
                    {
                        String encryptedsessionKey = Crypto.encrypt(mKey, mSession.getSessionKey());
                        
                        editor.putString(SESSION_KEY, encryptedsessionKey);
                        _currentIdentity.setEncryptedSessionKey(encryptedsessionKey);
                    }
                    
                    if (mSession.getAuthToken() != null &&  
                            !StringUtil.isNullOrEmpty(mSession.getAuthToken().geta()))
                    {
                        String encryptedAutchToken = Crypto.encrypt(mKey, mSession.getAuthToken().geta());
                        if (!StringUtil.isNullOrEmpty(encryptedAutchToken))
                        {
                            editor.putString(AUTHENTICATION_TOKEN, encryptedAutchToken);
                            
                            _currentIdentity.setEncryptedA(encryptedAutchToken);
                            
                            // The times are written only with a token that was stored, which keeps
                            // the pair consistent for the contains checks in getPreferenceByName.
                            editor.putLong(HOST_AUTH_TIME, mSession.getAuthToken().getHostTime());
                            editor.putLong(CLIENT_AUTH_TIME, mSession.getAuthToken().getClientTime());
                        }
                    }
                }
                else
                {
                    // Empty strings are written instead of removing the keys. On load the contains
                    // checks still pass, but the isNullOrEmpty guards stop empty values from
                    // reaching the identity.
                    editor.putString(PASSWORD, "");
                	editor.putString(SESSION_KEY, "");
                    editor.putString(AUTHENTICATION_TOKEN, "");
                   
                }
                
                editor.putBoolean(AUTO_SIGNIN, _currentIdentity.isAutoSignIn()); 
                
                editor.putBoolean(REMEMBER_PASSWORD, _currentIdentity.isRememberPassword());
                
                
                editor.putBoolean(INVISIBILITY, false);
                
                editor.putLong(LIFESTREAM_LAST_READ, _currentIdentity.getLifestreamLastRead());
                
                // Each empty text field is skipped rather than written, so clearing a value such
                // as the friendly name in memory leaves the old stored value in the file.
                if (!StringUtil.isNullOrEmpty(_currentIdentity.getFriendlyName())) 
                {
                    editor.putString(FRIENDLY_NAME, _currentIdentity.getFriendlyName());                
                }
                
                if (!StringUtil.isNullOrEmpty(_currentIdentity.getFirstName())) 
                { 
                    editor.putString(FIRST_NAME, _currentIdentity.getFirstName());  
                }
                
                if (!StringUtil.isNullOrEmpty(_currentIdentity.getLastName())) 
                {                     
                    editor.putString(LAST_NAME, _currentIdentity.getLastName());
                }
                
                if (!StringUtil.isNullOrEmpty(_currentIdentity.getIconURL())) 
                {
                    editor.putString(ICON_URL, _currentIdentity.getIconURL());
                }

                if (!StringUtil.isNullOrEmpty(_currentIdentity.getProfileURL())) 
                {
                    editor.putString(PROFILE_URL, _currentIdentity.getProfileURL());
                }

                if (!StringUtil.isNullOrEmpty(_currentIdentity.getService())) 
                {
                    editor.putString(SERVICE, _currentIdentity.getService());
                }

                if (!StringUtil.isNullOrEmpty(_currentIdentity.getDevId())) 
                {
                    editor.putString(DEV_ID, _currentIdentity.getDevId());
                }
                                
                CSVList ignoreSvcList = _currentIdentity.getCrossPostServiceIgnoreList();
                
                
                // The ignore list is written in its CSVList string form, the same form that
                // getPreferenceByName hands back to setCrossPostServiceIgnoreList.
                if (ignoreSvcList != null)
                {
                    editor.putString(CROSS_POST_SERVICE_IGNORE_LIST, ignoreSvcList.toString());
                }
                
                if (_currentIdentity.isFacebook())
                {
                    try
                    {
                        CookieManager cookieManager = CookieManager.getInstance();
                        if (cookieManager != null)
                        {
    	                    // The cookie string for the cookie URL is copied onto the identity and
    	                    // stored under that URL as a preference key.
    	                    String cookie = cookieManager.getCookie(FACEBOOK_COOKIE_URL); 
    	                    if (_currentIdentity != null && !StringUtil.isNullOrEmpty(cookie))
    	                    {
    	                        _currentIdentity.setFacebookLongTermCookie(cookie);
    	                        editor.putString(FACEBOOK_COOKIE_URL, cookie);
    	                    }
                        }
                            
                    }
                    catch (IllegalStateException e) 
                    {                       
                        e.printStackTrace();
                    } 
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }    
                }
                
                                
                // commit writes the whole batch synchronously on the calling thread.
                editor.commit();
                
                // Adds the identity to the cache only if the cache has been built and does not
                // already contain it by equals, so the list has no need to be rebuilt.
                if (_all != null && _currentIdentity != null && !_all.contains(_currentIdentity))
                {
                    _all.add(_currentIdentity);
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
        // Returns the value save wrote last; it is empty after clearLastSignedOnScreenName.
        return Globals.getPermState(SCREEN_NAME);        
    }
    
    public static void clearLastSignedOnScreenName() 
    {
        Globals.putPermState(SCREEN_NAME, "");        
    }
    
    public IdentityPreference getCurrentIdentity()
    {
        
        return _currentIdentity;
    }
    
    /**
     * Rejects null with InvalidParameterException, then normalizes the screen name on the object
     * it was given. For example, "John Doe" becomes "johndoe", and that form becomes the file name
     * and the screen-name list entry on the next save.
     */
    public void setCurrentIdentity(IdentityPreference currentPreference)
    {
        if (currentPreference == null)
        {
            throw new InvalidParameterException("Current identity cannot be null");
        }
        
        _currentIdentity = currentPreference;

        //normalize the screen name: lower cased, with all spaces removed
        String screenName = _currentIdentity.getScreenName();     
       
        if(!StringUtil.isNullOrEmpty(screenName))
        {
            screenName = screenName.replaceAll(" ", ""); //remove all spaces
            screenName = screenName.toLowerCase(); //lower cased
            _currentIdentity.setScreenName(screenName); //set it
        }
        
        if (Globals.tracing(4))
        {
            Log.d ("aim", "setCurrentIdentity: " + currentPreference.getLabel());
        }
        
        if (_currentIdentity.isFacebook() && _currentIdentity.getFacebookLongTermCookieMap() != null)
        {
        }
        
    }
    
    public void cleanup()
    {
        // The tracing check only controls whether this debug line is logged; the cleanup steps
        // below always run.
        if (Globals.tracing(Integer.MIN_VALUE))
        {
            Log.d ("aim", "IdentityManger.cleanup(): ");
        }
        
        //clear session info
        this.setCurrentIdentitySessionInfo(null, null, null, null);
        
        // The identity is cleared before the listener is removed, so any session event still
        // delivered finds no identity and changes nothing.
        _currentIdentity = null;
        
        if (mEventManager != null && mSessionEventListener != null)
        {
            mEventManager.removeEventListener(mSessionEventListener);
        }
        
        // Clearing the last signed-on name empties SCREEN_NAME only; the screen-name list and the
        // per-identity files are kept.
        clearLastSignedOnScreenName();
    }
    
    /**
     * Writes only the lifestream timestamp. If the screen name is empty, it writes to whatever
     * file _identityPrefs last pointed to.
     */
    public void saveLifestreamLastRead()
    {
        if (_currentIdentity != null)
        {
            if (!StringUtil.isNullOrEmpty(_currentIdentity.getScreenName()))
            {
                _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                        Context.MODE_PRIVATE);
            }
            if (_identityPrefs != null)
            {
                SharedPreferences.Editor editor = _identityPrefs.edit(); 
                editor.putLong(LIFESTREAM_LAST_READ, _currentIdentity.getLifestreamLastRead());            
                editor.commit();    
            }
        }
    }
    
    /**
     * Searches the cache ignoring case. If the cache is not built or holds no match, it loads from
     * the file for that name, which gives a default-filled identity even for a name that was never
     * saved, and also repoints _identityPrefs.
     */
    public IdentityPreference getIdentityWithAimId(String aimId)
    {
       IdentityPreference identityToFind= null;
       
       if (_all != null )
       {
           for(IdentityPreference identity : _all)
           {
           		if(identity.getScreenName().equalsIgnoreCase(aimId))
           		{
           		    identityToFind = identity;
           		    break;
           		}
           }
       }
       
       if(identityToFind == null)
       {    	   
    	   identityToFind = this.getPreferenceByName(aimId); //find from shared preferences
       }
       
       return identityToFind;
    }

    public void remove(String aimId)
    {
        // The lookup can load from the file and reassign _identityPrefs even when the cache is
        // empty.
        IdentityPreference identityToRemove = getIdentityWithAimId(aimId);
        
        if (_all != null && identityToRemove != null && _all.contains(identityToRemove))
        {
           
           
           // Removing from the cache uses equals, so only an object equal to the one the lookup
           // returned is dropped.
           _all.remove(identityToRemove); //remove from the array list
        }
        
        // The name list is edited with contains and remove, while save adds names with
        // containsIgnoreCase; the per-identity preferences file itself is never deleted.
        CSVList snList = getScreenNameList();
        
        if (snList.contains(aimId))
        {
            snList.remove(aimId); //update screen name list
        }
        
        // The list is written back even when it did not change.
        Globals.putPermState(SCREEN_NAME_LIST, snList.toString());   //save updated sn list           
        
    }    
    
    /**
     * Persists only the cross-post ignore list, and only when the identity has a non-null list;
     * the other settings are left as they are.
     */
    public void saveCrossPostServiceIgnoreList()
    {
        if (_currentIdentity != null)
        {
            CSVList ignoreSvcList = _currentIdentity.getCrossPostServiceIgnoreList();
        
            if (ignoreSvcList != null)
            {
                // The current identity's file is reopened here, so the list goes into that file.
                if (!StringUtil.isNullOrEmpty(_currentIdentity.getScreenName()))
                {
                    _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                            Context.MODE_PRIVATE);
                }
                if (_identityPrefs != null)
                {
                    SharedPreferences.Editor editor = _identityPrefs.edit(); 
                    editor.putString(CROSS_POST_SERVICE_IGNORE_LIST, ignoreSvcList.toString());            
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Runs only when an identity file has already been opened at least once (_identityPrefs is
     * non-null) and the identity is in AIM mode. An empty icon URL from the user is ignored, so a
     * stored icon is never cleared here.
     */
    public void updateBuddyIcon(User user)
    {
        if (_currentIdentity != null && 
            user != null && 
            _identityPrefs != null && 
            _currentIdentity.isAIM()) // only update in AIM mode
        {
            String iconURL = user.getBuddyIconURL();
            if (!StringUtil.isNullOrEmpty(iconURL))
            {
                if (_currentIdentity != null && 
                    _identityPrefs != null && 
                    !StringUtil.isNullOrEmpty(iconURL))
                {
                    // The in-memory icon URL is updated even when the screen name is empty, but in
                    // that case nothing is written to a file.
                    _currentIdentity.setIconURL(iconURL);
                    
                    if (!StringUtil.isNullOrEmpty(_currentIdentity.getScreenName()))
                    {
                        _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = _identityPrefs.edit(); 
                        editor.putString(ICON_URL, iconURL);            
                        editor.commit();
                    }
                }
            }
        }
        
    }
    
    /**
     * Overwrites cookies at the cookie URL. It uses the keys of the current identity's cookie map,
     * or a fixed set of names when there is no identity or map. Each name is set to "name="
     * followed by FACEBOOK_TEMP_COOKIE, and then the cookie store is synced.
     */
    public void clearFacebookCookies()
    {    	

    	Set<String> keySet = null;
    	
    	if(_currentIdentity != null && _currentIdentity.getFacebookLongTermCookieMap() != null)
    	{
        	HashMap<String, String> setterMap = _currentIdentity.getFacebookLongTermCookieMap();	
        	keySet = setterMap.keySet();
    	}
    	else //for logged out mode
    	{
    		keySet = new HashSet<String>();   
    		keySet.add("datr");
    		keySet.add("cur_max_lag");
    		keySet.add("L");
    		keySet.add("m_user");
    		keySet.add("made_write_conn");
    		keySet.add("W");
    		keySet.add("locale");
    	}    	
    	
    	

    	// Android's CookieSyncManager.getInstance throws IllegalStateException unless
    	// createInstance has run first, so this call must come before the sync at the end.
    	CookieSyncManager.createInstance(Globals.sContext);

    	Iterator<String> keySetIterator = keySet.iterator();

    	while(keySetIterator.hasNext())
    	{
    		String key = keySetIterator.next();            

    		CookieManager.getInstance().setCookie(IdentityManager.FACEBOOK_COOKIE_URL, 
    				key + "=" + IdentityManager.FACEBOOK_TEMP_COOKIE);								
    	}

    	CookieSyncManager.getInstance().sync();    
    	
    }    

    /**
     * Writes each stored key=value pair from the identity's cookie map into the CookieManager
     * under the cookie URL and then syncs. It does nothing without an identity or a map.
     */
    private void setCurrentIdentitysFacebookCookies()
    {
    	if (_currentIdentity != null)
    	{
        	HashMap<String, String> setterMap = _currentIdentity.getFacebookLongTermCookieMap();	
        	if(setterMap != null)
        	{
        		Set<String> keySet = setterMap.keySet();	
        		
        		// As in clearFacebookCookies, the sync manager has to be created before
        		// getInstance is called below.
        		CookieSyncManager.createInstance(Globals.sContext);
        		
        		Iterator<String> keySetIterator = keySet.iterator();
        		
        		while(keySetIterator.hasNext())
        		{
        			String key = keySetIterator.next();            
        			String value = setterMap.get(key);
        			
        			CookieManager.getInstance().setCookie(IdentityManager.FACEBOOK_COOKIE_URL, 
        					key + "=" + value);								
        		}

        		CookieSyncManager.getInstance().sync();
        	}
    	}
    }
    
    /* Presence Management - keeps the current identity's session info
     * in memory and in its shared preferences.
     */
    
    public void setCurrentIdentitySessionInfo(String fetchBaseUrl, 
                                              String aimsid, 
                                              JSONObject myInfo, 
                                              JSONObject wellKnownUrls)
    {
        // The in-memory fields are set from every argument, nulls included, but each value is
        // written to the file only when it is non-null. That is how cleanup's call with all nulls
        // clears memory while the stored values stay.
        if (_currentIdentity != null)
        {
            _currentIdentity.setFetchBaseUrl(fetchBaseUrl);
            _currentIdentity.setAIMSessionId(aimsid);                      
            
            // strip these entries from myInfo before it is stored
            if (myInfo != null)
            {
                // The keys are removed from the caller's JSONObject itself, so the caller sees the
                // stripped object afterwards; removing a key that is absent does nothing in
                // org.json.
                String aTypes[] = new String[] 
                 { 
                    "maxIMSize", 
                    "self",
                    "emailAddr",
                    "expressions",
                    "presenceIcon",
                    "otherInsts",
                    "previousSessions" };
                
                for(String temp : aTypes)
                {
                    myInfo.remove(temp);
                }
            }
            // The in-memory copy is the stripped JSON text, the same string that is written to the
            // file below.
            _currentIdentity.setMyInfo(myInfo != null ? myInfo.toString() : null);           
            
            _currentIdentity.setWellKnownUrls(wellKnownUrls != null ? wellKnownUrls.toString() : null);
            
            if (!StringUtil.isNullOrEmpty(_currentIdentity.getScreenName()))
            {
                _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                        Context.MODE_PRIVATE);
            }    
            if (_identityPrefs != null)
            {
                SharedPreferences.Editor editor = _identityPrefs.edit();
                
                if (fetchBaseUrl != null)
                {
                    editor.putString("fetchBaseUrl", fetchBaseUrl);
                }
                if (aimsid != null)
                {
                    editor.putString("aimSid", aimsid);
                }
                if (myInfo != null)
                {
                    editor.putString("myInfo", myInfo.toString());
                }
                if (wellKnownUrls != null)
                {
                    editor.putString("wellKnownUrls", wellKnownUrls.toString());
                }
                editor.commit();    
            }                   
        }
    }
    
    /**
     * Works like setCurrentIdentitySessionInfo, except that myInfo is neither changed in memory
     * nor written, so the previously stored user info stays in place.
     */
    public void setCurrentIdentitySessionInfoOtherThanUser(String fetchBaseUrl, String aimsid, JSONObject wellKnownUrls)
    {
        if (_currentIdentity != null)
        {
            _currentIdentity.setFetchBaseUrl(fetchBaseUrl);
            _currentIdentity.setAIMSessionId(aimsid);
                                   
            _currentIdentity.setWellKnownUrls(wellKnownUrls != null ? wellKnownUrls.toString() : null);
            
            if (!StringUtil.isNullOrEmpty(_currentIdentity.getScreenName()))
            {
                _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                        Context.MODE_PRIVATE);
            }    
            if (_identityPrefs != null)
            {
                SharedPreferences.Editor editor = _identityPrefs.edit();
                
                if (fetchBaseUrl != null)
                {
                    editor.putString("fetchBaseUrl", fetchBaseUrl);
                }
                if (aimsid != null)
                {
                    editor.putString("aimSid", aimsid);
                }
                if (wellKnownUrls != null)
                {
                    editor.putString("wellKnownUrls", wellKnownUrls.toString());
                }
                editor.commit();    
            }                   
        }
    }
    
    /**
     * Only a non-empty URL is applied; a null or empty URL leaves both memory and the file
     * unchanged.
     */
    public void updateCurrentIdentitySessionInfo(String fetchBaseUrl)
    {
        if (_currentIdentity != null )
        {
            
            if (!StringUtil.isNullOrEmpty(fetchBaseUrl))
            {
                _currentIdentity.setFetchBaseUrl(fetchBaseUrl);
                
                if (!StringUtil.isNullOrEmpty(_currentIdentity.getScreenName()))
                {
                    _identityPrefs = Globals.sContext.getSharedPreferences(_currentIdentity.getScreenName(), 
                            Context.MODE_PRIVATE);
                }    
                if (_identityPrefs != null)
                {
                    SharedPreferences.Editor editor = _identityPrefs.edit();
                    editor.putString("fetchBaseUrl", fetchBaseUrl);
                    editor.commit();
                }
            }                   
        }
    }

    private EventListener<SessionEvent> mSessionEventListener = 
        new EventListener<SessionEvent>() 
    {

        @Override
        public boolean onEvent(SessionEvent data) 
        {
            // Only events of the sessionStarting type are handled. Their four session values go
            // into setCurrentIdentitySessionInfo, which does nothing while no identity is current.
            if (data.getType() == "sessionStarting") 
            {
                // fetchBaseUrl,aimsid, myinfo, wellknownurls
                setCurrentIdentitySessionInfo(data.getFetchBaseUrl(), data.getAimSid(), data.getMyInfo(), data.getWellKnownUrls());
            }
            // This listener always returns false, for every event type.
            return false;
        }
    };
    
    // SharedPreferences Threading Related methods for SortByName/Presence
    public void saveSortByNameSettings(boolean sortByName)
    {
        // The flag is set in memory right away on the caller's thread, and the file write follows
        // on a new thread. The thread reads _currentIdentity when it runs, so if cleanup has
        // cleared it by then, the write is skipped.
        _currentIdentity.setSortByName(sortByName);
        Thread preferenceSettings = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_currentIdentity != null) 
                {
                    String screenName = _currentIdentity.getScreenName(); 
                    if (!StringUtil.isNullOrEmpty(screenName))
                    {
                        // The background thread reassigns the shared _identityPrefs field too, so
                        // it can change which file other methods fall back to.
                        _identityPrefs = Globals.sContext.getSharedPreferences(screenName, Context.MODE_PRIVATE);
                    }
                    if (_identityPrefs != null)
                    {
                        SharedPreferences.Editor editor = _identityPrefs.edit(); 
                        editor.putBoolean(SORT_CONTACTS_BY_NAME, _currentIdentity.isSortByName());            
                        editor.commit();
                    }
                }
            }
        });
        preferenceSettings.start();
    }
    
    // SharedPreferences Threading Related methods for Sounds/LEDnotifications
    public void saveLEDNotificationSettings(boolean ledEnabled, String ledColor)
    {
        // The color is updated only when the LED is enabled. The LEDPreferenceEvent is dispatched
        // before the background write starts, so listeners see the new in-memory values while the
        // file may still hold the old ones.
        if (_currentIdentity != null)
        {
        
            _currentIdentity.setLEDNotoficationEnabled(ledEnabled);
        
            if(ledEnabled)
            {
                _currentIdentity.setLEDNotificationColor(ledColor, false);
            }
          
            LEDPreferenceEvent LEDPrefEvent = new LEDPreferenceEvent();
            mEventManager.dispatchEvent(LEDPrefEvent);
            
            Thread preferenceSettings = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_currentIdentity != null) 
                    {
                        String screenName = _currentIdentity.getScreenName(); 
                        if (!StringUtil.isNullOrEmpty(screenName))
                        {
                            _identityPrefs = Globals.sContext.getSharedPreferences(screenName, Context.MODE_PRIVATE);
                        }
                        if (_identityPrefs != null)
                        {
                            SharedPreferences.Editor editor = _identityPrefs.edit(); 
            
                            boolean isLEDNotificationEnabled = _currentIdentity.isLEDNotificationEnabled();
                            
                            editor.putBoolean(LED_NOTIFICATION, isLEDNotificationEnabled);
                            
                            // The color key is written only while the LED is enabled, so turning
                            // it off keeps the last color in the file for the next time it is
                            // turned on.
                            if(isLEDNotificationEnabled)
                                editor.putString(LED_NOTIFICATION_COLOR, _currentIdentity.getLEDNotificationColor());
      
                            editor.commit();
                        }
                    }
                }
            });
            preferenceSettings.start();
        }
    }
    
    /**
     * Works like saveLEDNotificationSettings but without any event dispatch. The sound name is
     * updated and stored only while sound is enabled, so disabling sound keeps the previous name
     * in the file.
     */
    public void saveSoundSettings(boolean soundEnabled, String soundToPlay)
    {
        if (_currentIdentity != null)
        {
        
            _currentIdentity.setSoundEnabled(soundEnabled);
        
            if(soundEnabled)
            {
                _currentIdentity.setSound(soundToPlay, false);
            }
            
            Thread preferenceSettings = new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_currentIdentity != null) 
                    {
                        String screenName = _currentIdentity.getScreenName(); 
                        if (!StringUtil.isNullOrEmpty(screenName))
                        {
                            _identityPrefs = Globals.sContext.getSharedPreferences(screenName, Context.MODE_PRIVATE);
                        }
                        if (_identityPrefs != null)
                        {
                            SharedPreferences.Editor editor = _identityPrefs.edit(); 
            
                            boolean isSoundEnabled = _currentIdentity.isSoundEnabled();
                            
                            editor.putBoolean(SOUND, isSoundEnabled);
                            
                            if(isSoundEnabled)
                                editor.putString(SOUND_NAME, _currentIdentity.getSound());
      
                            editor.commit();
                        }
                    }
                }
            });
            preferenceSettings.start();
        }
    }
}
