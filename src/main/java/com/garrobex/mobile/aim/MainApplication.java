/*
 * Application entry point that configures the process at startup. It initializes Globals, which
 * may apply a property-file server override, sets the HTTP user agent, and chooses device ids from
 * the resulting Session.server. It then registers metrics agents and the registration
 * configuration, and starts crash reporting. The remaining methods expose those ids and a client
 * name, an event list, a notification bitmap slot, a package check and a stored preference.
 */
package com.garrobex.mobile.aim;

import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.CookieSyncManager;

import com.garrobex.metrics.AOLMetrics;
import com.garrobex.metrics.AdobeMetricsAgent;
import com.garrobex.metrics.ComscoreMetricsAgent;
import com.garrobex.metrics.DataLayerMetricsAgent;
import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.UserAgentUtil;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

import net.hockeyapp.android.CrashManager;

public class MainApplication extends MetricsApplication 
{
	private String mDevId;
	private String mRegDevId;
	
	// Bitmap used to update the notification
	private Bitmap bitmapToNotification;
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        // required by WebKit for cookie sync manager
        CookieSyncManager.createInstance(this);
        
        // Must run before Session.server is read below, because init applies any "server" override
        // from the property files.
        Globals.init(this);
        
        com.garrobex.mobile.core.http.HttpRequest.setUserAgent(UserAgentUtil.getUserAgent(this, getClientName()));
        
        // Production values are the default and stay in place when the server matches none of the
        // branches below.
        mDevId = "YOUR_PROD_DEV_ID";
        mRegDevId = "YOUR_REG_DEV_ID";
        String _propServer = Session.server;
        String _propServerString = "prod";
        if (_propServer.equals(Session.SERVER_RED))
        {
        	mDevId = "YOUR_RED_DEV_ID";
        	mRegDevId = "YOUR_REG_DEV_ID";
        	_propServerString = "red";
        }
        else if (_propServer.equals(Session.SERVER_QH))
        {
        	mDevId = "YOUR_QA_DEV_ID";
        	mRegDevId = "YOUR_REG_DEV_ID";
        	_propServerString = "qh";
        }
        else if (_propServer.equals(Session.SERVER_QA))
        {
        	mDevId = "YOUR_QA_DEV_ID";
        	mRegDevId = "YOUR_REG_DEV_ID";
        	_propServerString = "qa";
        }
        
        // Agents are handed to MetricsApplication before init is called on it.
        List<AOLMetrics.AOLMetricsAgent> list = new ArrayList<AOLMetrics.AOLMetricsAgent>();
        list.add(new DataLayerMetricsAgent(this));
        list.add(new ComscoreMetricsAgent(this));
        AdobeMetricsAgent agent = new AdobeMetricsAgent(this);
        // Debug output is on for every server except production.
        agent.setDebug(_propServer.equals(Session.SERVER_PROD) == false);
        list.add(agent);
        MetricsApplication.setAgents(list);
        MetricsApplication.init();

        // Receives the short server label chosen above, which is "prod" for an unrecognized
        // server.
        com.garrobex.mobile.core.registration.RegistrationConfiguration.init(_propServerString,mRegDevId);
        
        Log.d("CRASHLYTICS", "Crashlytics start");
        Fabric.with(this, new Crashlytics());
        
        // HockeyApp crash reporting for QA builds only
        if(this.getResources().getBoolean(R.bool.bool_qa_settings)) {
        	Log.d("HOCKEYAPP", "HockeyApp initialize");
    		CrashManager.initialize(getApplicationContext(), "YOUR_HOCKEYAPP_APP_ID", null);
    	}        
    }
    
    public String getClientName() 
    {
        return "AIM_Android";
    }
    
    public String getDevID() 
    {
        return mDevId;
    }

    public void setBitmapToNotification (Bitmap imageToNotification) {
    	this.bitmapToNotification = imageToNotification;
    }
    
    public Bitmap getBitmapToNotification () {
    	return this.bitmapToNotification;
    }
    
    public String getEventsToFetch()
    {
    	// A single comma-separated list with no spaces between names.
    	return("ftux,myInfo,presence,preference,buddylist,typing,im,sentIM,dataIM,offlineIM,service,imserv,userAddedToBuddyList,lifestream,conversation,notification");
    }

    public String getRegDevID() 
    {
        return mRegDevId;
    }
    
    /**
     * Below Lollipop this always returns true without checking. From Lollipop on, it returns false
     * only when the package lookup throws NameNotFoundException.
     */
    public boolean isPackageExisted(String targetPackage){
        boolean existed = true;
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
    	PackageManager pm= getPackageManager();
		  try{
			  pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
		  }catch (PackageManager.NameNotFoundException e){
			  e.printStackTrace();
			  existed = false;
		  }
		  return existed;
        }else{
        return existed;
        }
	 }
    
    public boolean getWifiStatus(){
    	// Reads the "wifi" flag from a private preference file, false when unset.
    	SharedPreferences prefPut= getSharedPreferences("wifi_only_pref",MODE_PRIVATE); 
    	boolean wifiStatus = prefPut.getBoolean("wifi", false);
    	return wifiStatus;
    }
    
}
