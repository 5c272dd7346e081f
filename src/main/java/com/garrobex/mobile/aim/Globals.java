/*
 * Holds process-wide static state: resources, default icons, a handler and event manager, feature
 * flags, an in-memory key/value bundle, persisted preferences and the single current Session.
 * MainApplication calls init at startup. Its guarded block runs only on the first call and sets up
 * preferences, the default server, property-file overrides, the image loader, fonts and the
 * handler. The default icons and session creation run on every call. The temp-state and perm-state
 * accessors rely on init having created their stores, and getSession, resetSession and the
 * current-user helpers all share sSession.
 */
package com.garrobex.mobile.aim;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ViewConfiguration;

import com.garrobex.mobile.aim.models.BackgroundService;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;
import com.garrobex.mobile.aim.utils.FontUtils;
import com.garrobex.mobile.core.imageloader.ImageLoader;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Properties;

public class Globals 
{
	protected Globals()
	{
		// static holder class, constructor is protected
	}
	
	private static final String LOG_TAG = "aim";
	
	// global vars
	public static MainApplication sContext;
	/**
	 * Assigned from the application context in init and null before that, like the other
	 * context-derived fields.
	 */
	public static Resources sRes;
	public static Handler sHandler;
	public static EventManager sEventManager;
	public static BackgroundService sBackgroundService; 
	public static Typeface sRoboto_Regular;
	public static Typeface sAdelleSans_Thin;
	public static Typeface sAdelleSans_Light;
	public static Typeface sAdelleSans_SemiBold;
	public static Typeface sAdelleSans_Regular;
	/**
	 * These three icons are decoded again on every init call, not only the first.
	 */
	public static Bitmap sDefaultBuddyIcon;
	public static Bitmap sDefaultGroupIcon;
	public static Bitmap sDefaultSmsIcon;
	public static final String DATA_TAG = "HOST_DATA";
	
	/**
	 * Guards the one-time part of init so a repeated call does not replace the handler, event
	 * manager or temp-state bundle.
	 */
	private static boolean sInitialized;
	/**
	 * Lives only in memory, so its values are gone when the process ends; init creates it, and any
	 * temp-state call made before init dereferences null.
	 */
	private static Bundle sTempState;
	/**
	 * The app's default shared preferences, set in init; the perm-state accessors need init to
	 * have run first.
	 */
	private static SharedPreferences sPermState;
	/**
	 * Created lazily by getSession(true) and replaced by resetSession.
	 */
	private static Session sSession;
	
	/**
	 * These three build the global file path <external storage>/PROPERTY_DIR/mobile.properties
	 * read by openPropertyFiles.
	 */
	private static final String PROPERTY_DIR = "aol";
	private static final String PROPERTY_FILE_NAME = "mobile";
	private static final String PROPERTY_FILE_EXT = ".properties";
	
	/**
	 * Bit mask tested by tracing: 0 turns all tracing off and -1 sets every bit, so tracing(4)
	 * gives (-1 & 4) = 4, which is non-zero and therefore true.
	 */
	public static int sTrace = 0;
	public static int sLogLevel;
	public static boolean sLogResponses;
	public static String sLocalLogFileName = "logcat.txt";
	/**
	 * Default of 86400, replaced by the "sessiontimeout" property when that key is present.
	 */
	public static int sSessionTimeout = 86400;
	public static boolean sHasCamera = false;
	public static boolean sHasLocation = false;
	public static boolean sDatabaseUpgradeInProgress = false;
    public static boolean sUseLargerFont = false;
    public static boolean sShowSessionNotification = true;
    public static boolean sSendMessageOnEnter = true;
    public static boolean sLogHostDataUsage = false;
	public static long sTotalHostDataSent = 0;
	public static long sTotalHostDataReceived = 0;
    
	/**
	 * Preference keys whose values init copies into sUseLargerFont, sShowSessionNotification and
	 * sSendMessageOnEnter.
	 */
	public static final String USE_LARGER_FONT = "use_larger_font";
	public static final String SHOW_SESSION_NOTIFICATION = "show_session_notification";
	public static final String SEND_MESSAGE_ON_ENTER = "send_message_on_enter";

	@SuppressLint("InlinedApi")
	public static void init(MainApplication ctx)
	{
		if (!sInitialized)
		{
			sContext = ctx;
			sInitialized = true;
			sRes = ctx.getResources();
			// QA builds set every trace bit. A "trace" entry in a property file, read later in
			// init, can still override this value.
			if (sRes.getBoolean(R.bool.bool_qa_settings)) 
            {
                Globals.sTrace = -1;
            } 
            else 
            {
            	Globals.sTrace = 0;
            }
			
			PackageManager packageManager = ctx.getPackageManager();
			// Any one of the three camera features is enough to set the flag.
			sHasCamera = (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT) || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY));		
			if (tracing()) Log.d(LOG_TAG, String.format("Camera Check: FEATURE_CAMERA=%s  FEATURE_CAMERA_FRONT=%s  FEATURE_CAMERA_ANY=%s", 
					packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA), 
					packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT),
					packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)));
			sHasLocation = packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION);
			
			// Initialize Temporary state
			sTempState = new Bundle();

			// Get Preference State 
			sPermState = PreferenceManager.getDefaultSharedPreferences(ctx);
            // These reads must follow the assignment of sPermState just above, because
            // getPermStateBoolean reads through it.
            sUseLargerFont = getPermStateBoolean(USE_LARGER_FONT, false);
            sShowSessionNotification = getPermStateBoolean(SHOW_SESSION_NOTIFICATION, true);
            sSendMessageOnEnter = getPermStateBoolean(SEND_MESSAGE_ON_ENTER, true);
			
			// Set static variables to default value. Note: Any of these values can be overridden by mobile.properties file
			Session.setServer(Session.SERVER_PROD); 

			// Parse properties files
			openPropertyFiles(ctx);
			
			// Init ImageLoader
			ImageLoader.init(ctx);
			
			// Set default fonts 
			FontUtils.setDefaultFonts();
			
			// Forces the menu-key field of this ViewConfiguration to report no permanent menu key.
			// If the field cannot be found or written, the exception is dropped and the
			// configuration stays as it was.
			try
			{
			     ViewConfiguration config = ViewConfiguration.get(ctx);	     
				 Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			     if(menuKeyField != null)
			     {
			         menuKeyField.setAccessible(true);
			         menuKeyField.setBoolean(config, false);
			     }
	 		} 
			catch (Exception ex) 
			{
 			}
  			// The no-argument Handler binds to the calling thread's Looper, so init must run on a
  			// thread that has one, as MainApplication.onCreate does.
  			sHandler = new Handler();
			sEventManager = new EventManager(sHandler);
		}
		
		sDefaultBuddyIcon = BitmapFactory.decodeResource(sRes, R.drawable.placeholderbuddy);
		sDefaultGroupIcon = BitmapFactory.decodeResource(sRes, R.drawable.group_regular);
		sDefaultSmsIcon = BitmapFactory.decodeResource(sRes, R.drawable.sms_regular);
		// Creates and initializes a Session only if none exists yet; a later call leaves the
		// existing one in place.
		getSession(true);
	}
	
	/**
	 * True when any trace bit is set.
	 */
	public static boolean tracing()
	{
		return sTrace != 0 ;
	}
	
	/**
	 * Example: with sTrace = 6, tracing(2) is true and tracing(1) is false.
	 */
	public static boolean tracing(int trace_flag)
	{
		return (sTrace & trace_flag) != 0 ;
	}
	
	public static void putTempState(String key,String value)
	{
		sTempState.putString(key, value);
	}
	
	public static void putTempStateInt(String key,int value)
	{
		sTempState.putInt(key, value);
	}
	
	public static void putTempState(String key,Parcelable value)
	{
		sTempState.putParcelable(key, value);
	}
	
	public static Parcelable getTempStateParcelable(String key)
	{
		Parcelable _value = sTempState.getParcelable(key);
		return _value;
	}
	
	public static String getTempState(String key)
	{
		String _value = sTempState.getString(key);
		return _value;
	}
	
	/**
	 * Returns -1 when the key is absent, so a stored -1 cannot be told apart from a missing key.
	 */
	public static int getTempStateInt(String key)
	{
		int _value = -1;
		if(sTempState.containsKey(key))
		{
			_value = sTempState.getInt(key);
		}
		return _value;
	}
	
	public static void removeTempState(String key)
	{
		sTempState.remove(key);
	}
	
	/**
	 * Clears only this fixed list of keys; every other temp-state entry stays.
	 */
	public static void resetTempStates()
	{
		//remove display battery notification
		removeTempState("display_battery_notification");
		//remove selected tab of discover tab view
		removeTempState("discover_tab_selection");
        //remove the search text of trends
        removeTempState("trends_filter_text");
        //remove the search text of search
        removeTempState("search_filter_text"); 
        //remove the search text of favorites
        removeTempState("favorites_filter_text");
        //remove contacts tab state 
        removeTempState("aol.client.aim.friendstab.selection");
        removeTempState("aol.client.aim.friendstab.searchtext");
        //remove contacts tab child states
        removeTempState("aol.client.aim.friendstab.GroupChats.liststate");
        removeTempState("aol.client.aim.friendstab.GroupChats.searchtext");
        removeTempState("aol.client.aim.friendstab.Contatcs.flatliststate");
        removeTempState("aol.client.aim.friendstab.Contatcs.groupedliststate");
        removeTempState("aol.client.aim.friendstab.Contatcs.searchtext");
	}
	
	/**
	 * Skips a null or empty key and a null value; commit writes the change synchronously and its
	 * result is ignored.
	 */
	public static void putPermState(String key,String value)
	{
		if(!StringUtil.isNullOrEmpty(key) && value != null)
		{
			SharedPreferences.Editor _edit = sPermState.edit();
			_edit.putString(key, value);
			_edit.commit();
		}
	}
	
	/**
	 * Unlike the String overload, this does not check the key.
	 */
	public static void putPermState(String key, boolean value)
	{
	    SharedPreferences.Editor _edit = sPermState.edit();
        _edit.putBoolean(key, value);
        _edit.commit();
	}
	
	/**
	 * Returns an empty string when the key has no stored value.
	 */
	public static String getPermState(String key)
	{
		String _value = sPermState.getString(key, "");
		return _value;
	}
	
	public static boolean getPermStateBoolean(String key, boolean defValue)
	{
		boolean _value = sPermState.getBoolean(key, defValue);
		return _value;
	}
	
	public static void removePermState(String key)
	{
		SharedPreferences.Editor _edit = sPermState.edit();
		_edit.remove(key);
		_edit.commit();
	}
	
	public static Session getSession() 
	{
		return getSession(false);
	}

	/**
	 * With create false this returns null when no session exists, so callers of the no-argument
	 * form must check for null.
	 */
	public static Session getSession(boolean create) 
	{
		if (sSession == null && create) 
		{
			sSession = new Session();
			sSession.init();
		}
		return sSession;
	}
	
	/**
	 * Drops the current session and immediately builds and initializes a new one.
	 */
	public static void resetSession()
	{
		sSession = null;
		getSession(true);
	}
	
	
	/**
	 * The global file is read first and the app-specific file second. Both go through the same
	 * setters, so a key in the second file overrides the same key in the first.
	 */
	private static void openPropertyFiles(Object ctx)
	{
		File _sd = Environment.getExternalStorageDirectory();
		String _systemPropertyFileNameBase = _sd.getAbsolutePath() + File.separator + PROPERTY_DIR + File.separator;
		
		// Global Property File
		String _globalPropertyFileName = _systemPropertyFileNameBase + PROPERTY_FILE_NAME + PROPERTY_FILE_EXT;
		readPropertiesFile(_globalPropertyFileName);
		
		// Application Property File
		String[] packageNameSections = ctx.getClass().getPackage().toString().split(".*(\\.)");
		if (packageNameSections.length > 1)
		{
			String _appPropertyFileName = _systemPropertyFileNameBase + packageNameSections[1] + PROPERTY_FILE_EXT;
			readPropertiesFile(_appPropertyFileName);
		}
	}
	
	/**
	 * A missing file is logged only when tracing. IOExceptions are caught and logged only when
	 * tracing, and the loaded properties are printed to standard output.
	 */
	private static void readPropertiesFile(String filename)
	{
		try
		{
			File _propertyFile = new File(filename);
		
			if (_propertyFile.exists())
			{
		
			 	Log.d(LOG_TAG, "Reading properties file: "+ filename);
				FileInputStream _propertyInputStream = new FileInputStream(_propertyFile);
				Properties _properties = new Properties();
				_properties.load(_propertyInputStream);
				_properties.list(System.out);
			
				processPropertiesFile(_properties);
			}
			else
			{
				if (tracing()) Log.d(LOG_TAG, "Property file does not exist: " + filename);
			}
		}
		catch (IOException e)
		{
			if (tracing()) Log.d(LOG_TAG, "Filename:"+ filename + " error:"+e.getMessage());
		}
	}
	
	/**
	 * Only the keys checked here are applied, and others are ignored. Integer.decode accepts
	 * decimal, 0x hex and leading-zero octal, and its NumberFormatException is not caught here or
	 * in readPropertiesFile, so it propagates up into init.
	 */
	private static void processPropertiesFile(Properties properties)
	{
		String _key = "server";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			Session.setServer(_value);
		}

		_key = "base_url";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			Session.setBaseUrl(_value);
		}

		_key = "sessiontimeout";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			sSessionTimeout = Integer.decode(_value);
		}
		
		_key = "trace";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			sTrace = Integer.decode(_value);
		}
		_key = "loglevel";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			sLogLevel = Integer.decode(_value);
		}
		
		_key = "log_server_responses";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			// Responses are logged only when the value decodes to exactly -1; "1" leaves the flag
			// false.
			sLogResponses = (Integer.decode(_value) == -1);
		}
		
		_key = "log_data_usage";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			// "true" in any case gives true, and "false" gives false without decoding. Any other
			// value is decoded: "1" gives true, "0" gives false, and "yes" throws
			// NumberFormatException.
			sLogHostDataUsage = (Boolean.parseBoolean(_value) || (!"false".equalsIgnoreCase(_value.trim()) && (Integer.decode(_value)) == 1));
		}
		
		_key = "local_log_name";
		if (properties.containsKey(_key))
		{
			String _value = properties.getProperty(_key);
			Log.d(LOG_TAG, "Property: " + _key + " set to " + _value);
			// Also changes the file that appendLog writes to and the path that
			// getLocalFileLocation returns.
			sLocalLogFileName = _value;
		}
	}
	
	/**
	 * Returns null when there is no session or the session has no user.
	 */
	public static String getCurrentUserAimId()
	{
		String _aimId = null;
		if(getSession() != null && getSession().getUser() != null)
		{
			_aimId = getSession().getUser().getAimId();
		}
		return(_aimId);
	}
	
	/**
	 * Returns null when there is no session or no buddy list manager.
	 */
	public static BuddyListProxy getCurrentUserBuddyListProxy()
	{
		BuddyListProxy _bl = null;
		if(getSession() != null && getSession().getBuddyListManager() != null)
		{
			_bl = getSession().getBuddyListManager().getBuddyList();
		}
		return(_bl); 
	}
	
	/**
	 * Creates the directory and the file when they are missing, then appends the text followed by
	 * a line break. IOExceptions are printed and swallowed, so a failed write is silent to the
	 * caller.
	 */
	public static void appendLog(String text)
	{   
		File exportDBDir = new File(Environment.getExternalStorageDirectory() , "AIM_debug");
		File logFile = new File(exportDBDir, sLocalLogFileName);
		
		if (!exportDBDir.exists())
		{
			exportDBDir.mkdirs();
		}
		
		if (!logFile.exists())
		{
		try
		  {
		     logFile.createNewFile();
		  } 
		  catch (IOException e)
		  {
		     e.printStackTrace();
		  }
		}
		
		//BufferedWriter for performance, true to set append to file flag
		try 
		{
			BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true));
			buf.append(text);
			buf.newLine();
		    buf.close();
		} 
		catch (IOException e) 
		{
		    e.printStackTrace();
		}
	}
	
	/**
	 * Builds a relative path from the current sLocalLogFileName, so a local_log_name property
	 * changes the result.
	 */
	public static String getLocalFileLocation()
	{
		return "AIM_logs/" + sLocalLogFileName;
	}
	
}
