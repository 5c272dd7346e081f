/*
 * Process-wide static state. init takes the application object and captures its resources, default
 * shared preferences and a fresh Bundle. It then sets the production server, applies overrides
 * from properties files on external storage, and makes sure a Session exists. Temporary state
 * lives in the Bundle and is lost with the process, while permanent state is committed to shared
 * preferences. The Session is created lazily, and its companion session2 is delegated to the
 * application object. init must run before any other method here, because sContext, sTempState and
 * sPermState stay null until then.
 */
package com.garrobex.mobile;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garrobex.mobile.data.lifestream.LifestreamLocation;
import com.garrobex.mobile.models.BackgroundService;
import com.garrobex.mobile.models.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class Globals {
        
////////////////////////////////////////////////////////////////////////////////////////
// VARS  
    public static  ApplicationBase sContext;    // everyone in the system has access
    private static Session sSession;
    public static Resources sRes;
    /**
     * A mask of ConstantsBase trace flags; it starts empty and is replaced when a properties file
     * has a "trace" key.
     */
    public static int sTrace =  ConstantsBase.TRACE_NONE;
    public static boolean sAIM =  false;
    public static int sLogLevel = ConstantsBase.LOG_LEVEL_NONE;
    private static boolean sInitialized;
    private static Bundle sTempState;
    public static BackgroundService sBackgroundService;
    private static SharedPreferences sPermState;
    private static boolean sAutoSignIn;
    private static List<LifestreamLocation> mLocationsList;

////////////////////////////////////////////////////////////////////////////////////////
// CTOR
	protected Globals(){
	}

////////////////////////////////////////////////////////////////////////////////////////
// PUB     
    /**
     * gotta be set before anyone else can use this set.
     * one per lifecycle of the object
     * resource wrapper class
     * custom shared prefs
     * temp state bundle
     * then creates the session if there is none yet
     * @param ctx
     */
	public static void init(ApplicationBase ctx){
	
		// The guard makes repeated calls skip setup and property reading; only the session check
		// after it runs every time.
		if(!sInitialized){
			
			sRes = ctx.getResources();
			// sContext must be set before getSession(true) runs, because that call invokes
			// sContext.createSession2().
			sContext = ctx;
			sPermState = PreferenceManager.getDefaultSharedPreferences(ctx);
			sTempState = new Bundle();
			sInitialized = true;
			sAutoSignIn = true;
			
			// This is set before the property files are read, so a "server" property overrides the
			// production default.
			Session.setServer(Session.SERVER_PROD);
						
			openPropertyFiles(ctx);		
		}
		// Kept outside the guard, so a later init call creates a session again if none exists.
		getSession(true);
		
	}

	/**
	 * TEMP STATE  
	 * 
	 * Store a temporary String state value in the app context TempState.  These values 
	 * will be lost on application restore or process death.  this data is what we would 
	 * have set as fields on our session class.  
	 */
	public static void putTempState(String key, String value){
		sTempState.putString(key, value);
	}
	
	public static void putTempStateInt(String key, int value){
		sTempState.putInt(key, value);
	}

	/**
	 * Store a temporary Parcelable state value in the app context TempState.  These values 
	 * will be lost on application restore or process death.  this data is what we would 
	 * have set as fields on our session class.  
	 */
	public static void putTempState(String key, Parcelable value){
		sTempState.putParcelable(key, value);
	}
	
	public static Parcelable getTempStateParcelable(String key){
		Parcelable p = sTempState.getParcelable(key);
		return p;
	}

	/**
	 * get a temporary String state value in the app context TempState.  These values 
	 * will be lost on application restore or process death.  this data is what we would 
	 * have set as fields on our session class.  
	 */

	public static String getTempState(String key){
		String value = sTempState.getString(key);
		return value;
	}

	public static int getTempStateInt(String key){
		// -1 is also the result for a missing key, so a stored -1 can't be told apart from an
		// absent one.
		int value = -1;
		if(sTempState.containsKey(key)){
			value = sTempState.getInt(key);
		}
		return value;
	}

	
	/**
	 * remove explicitly
	 * 
	 */

	public static void removeTempState(String key){
		sTempState.remove(key);
	}
	
	public static void resetTempStates(){

		removeTempState(ConstantsBase.DISPLAY_BATTERY_NOTIFICATION);
		removeTempState(ConstantsBase.DISCOVER_TAB_SELECTION_PARAM);
		removeTempState(ConstantsBase.TRENDS_FILTER_TEXT_PARAM);
		removeTempState(ConstantsBase.SEARCH_FILTER_TEXT_PARAM);
		removeTempState(ConstantsBase.FAVORITES_FILTER_TEXT_PARAM);
		
	}

	/**
	 * Store a permanent state value in the app context shared prefs.  These values 
	 * will be saved to persistant storage
	 * 
	 * @see android.content.Context#getSharedPreferences(String, int)
	 */
	public static void putPermState(String key, String value){
		// commit writes synchronously, so the value is stored before this method returns.
		SharedPreferences.Editor editor = sPermState.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Store a permanent state value in the app context shared prefs.  These values 
	 * will be saved to persistant storage
	 * 
	 * @see android.content.Context#getSharedPreferences(String, int)
	 */
	public static void putPermState(String key, boolean value){
		SharedPreferences.Editor editor = sPermState.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static String getPermState(String key){		
		// A missing key yields an empty string here, never null.
		String value = sPermState.getString(key, "");
		return value;
	}

	public static boolean getPermStateBoolean(String key, boolean defValue){		
		boolean value = sPermState.getBoolean(key, defValue);
		return value;
	}

	/**
	 * remove explicitly
	 * 
	 */
	public static void removePermState(String key){
		SharedPreferences.Editor editor = sPermState.edit();
		editor.remove(key);
		editor.commit();
	}
	
	public static Session getSession(){
		return getSession(false);
	}
	
	public static Session getSession(boolean create){
		// A session is created only when asked, so getSession() can return null if none exists.
		// The Session is initialised before createSession2 runs, so session2 setup can already
		// reach it through getSession.
		if(sSession == null && create){
			sSession = new Session();		
			sSession.init();
			sContext.createSession2();
		}
		return sSession;
	}
	
	/**
	 * drops the current session, resets session2 and creates a new session
	 */
	public static void resetSession(){
		// Clearing the field first is what makes getSession(true) build a new Session instead of
		// returning the old one.
		sSession = null;
		sContext.resetSession2();
		getSession(true);
	}
	
	public static Object getSession2(){
		return sContext.getSession2();
	}

	public static void cleanupSession2(){
		sContext.cleanupSession2();
	}
	
	public static boolean canAutoSignIn(){
		return sAutoSignIn;
	}
	
	public static void setAutoSignIn(boolean autoSignIn){
		sAutoSignIn = autoSignIn;
	}
	
	public static List<LifestreamLocation> getLocationsList(){
		return mLocationsList;
	}
	
	public static void setLocationsList(List<LifestreamLocation> locationsList){
		mLocationsList = locationsList;
	}
////////////////////////////////////////////////////////////////////////////////////////
// PRIV  
    private static final String PROPERTY_DIR = "aol";
    private static final String PROPERTY_FILE_NAME = "mobile";
    private static final String PROPERTY_FILE_EXT = ".properties";

	/**
	 * Reads a shared file and then a per-app file from one directory under external storage;
	 * values in the second file are applied later, so they override the first.
	 */
	private static void openPropertyFiles(Object ctx) {
		File storageDir = Environment.getExternalStorageDirectory();
		String baseFilename = storageDir.getAbsolutePath() + File.separator +  Globals.PROPERTY_DIR + File.separator;
		String filename = baseFilename + Globals.PROPERTY_FILE_NAME + Globals.PROPERTY_FILE_EXT;
		readPropertiesFile(filename);
		// per-app property file, named after the last part of the package name
		String appname[] = ctx.getClass().getPackage().toString()
				.split(".*(\\.)");
		// The greedy pattern matches everything up to the last dot. For the string "package
		// com.garrobex.mobile.aim", split yields ["", "aim"] and aim.properties is read. With no
		// dot there is a single element, and the second file is skipped.
		if (appname.length > 1) {
			String filename2 = baseFilename + appname[1] + Globals.PROPERTY_FILE_EXT;
			readPropertiesFile(filename2);
		}
	}

	private static void readPropertiesFile(String filename) {
		try {
			File propertyFile = new File(filename);
			// A missing file is skipped without logging; only an IOException from opening or
			// loading is logged.
			if (propertyFile.exists()) {
				FileInputStream propertyInputStream = new FileInputStream(propertyFile);
				Properties properties = new Properties();
				properties.load(propertyInputStream);
				Log.d(ConstantsBase.TAG, "Reading properties file: "+filename);
				// Every loaded property is printed to standard output before it is applied.
				properties.list(System.out);			
				processPropertiesFile(properties);
				propertyInputStream.close();
			}
		} catch (IOException e) {
			Log.d(ConstantsBase.TAG, "Filename:"+filename+" error:" + e.getMessage());
		} 
	}

	/**
	 * Only the server, trace and loglevel keys are used; any others are ignored. Integer.decode
	 * accepts decimal, 0x hex and leading-zero octal, so trace=0x41 enables
	 * TRACE_MODEL_FETCH_EVENTS and TRACE_IMAGE_POOL.
	 */
	private static void processPropertiesFile(Properties properties) {
		String k;
		String v;

		k = "server";
		if (properties.containsKey(k)) {
			v = properties.getProperty(k);
			Session.setServer(v);
		}
		
		k = "trace";
		if (properties.containsKey(k)) {
			v = properties.getProperty(k);
			sTrace = Integer.decode(v);
		}
	
		k = "loglevel";
		if (properties.containsKey(k)) {
			v = properties.getProperty(k);
			sLogLevel = Integer.decode(v);
		}
	}


}
