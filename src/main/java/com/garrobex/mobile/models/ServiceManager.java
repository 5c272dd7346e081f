/*
 * Manages the current session's connections to outside services such as "facebook" and "google".
 * The constructor registers a listener with the session's event manager and cleanup removes it, so
 * each instance should get one cleanup call when it is finished with. Login, logout and promo
 * hiding each start an asynchronous transaction and return at once. The query methods read
 * per-service settings from the held Service object's config map, keyed by service name, and
 * return null or false when the object, the map or the entry is missing.
 */
package com.garrobex.mobile.models;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.Service;
import com.garrobex.mobile.data.ServiceConfigs;
import com.garrobex.mobile.data.ServicePromo;
import com.garrobex.mobile.events.ServiceEvent;
import com.garrobex.mobile.transactions.service.HideServicePromo;
import com.garrobex.mobile.transactions.service.SetServiceConnection;
import com.garrobex.mobile.utils.StringUtils;

import java.util.HashMap;

public class ServiceManager{
	/**
	 * Field initializers run before the constructor body, so the session and its event manager are
	 * already set when the constructor registers the listener.
	 */
	private Session mSession = Globals.getSession();
	private EventManager mEventManager = mSession.getEventManager();
	private Service mService = new Service();
	
	
	
	/**
	 * Returns false for every ServiceEvent and acts on none of them; it is kept in a field so that
	 * cleanup removes the same instance the constructor added.
	 */
	private EventListener<ServiceEvent> mServiceEventListener = new EventListener<ServiceEvent>() {
		@Override
		public boolean onEvent(ServiceEvent event) 
		{
			return false;
		}
	};

	public ServiceManager()
	{
		mEventManager.addEventListener(mServiceEventListener);
	}
	public void hideFacebookPromo(final String service)
	{
		// execute hands the transaction to a new AsyncTransactionManager, so this method returns
		// before the server has answered.
		HideServicePromo setServiceAttributes = new HideServicePromo(service);
		setServiceAttributes.execute();
	}
	public void cleanup()
	{
		mEventManager.removeEventListener(mServiceEventListener);
	}
	public Service getService()
	{
		return mService;
	}
	public void login(final String service)
	{
		// The flag true asks for a connection; logout sends the same transaction with false.
		SetServiceConnection serviceConnection = 
				new SetServiceConnection(service, true);
		serviceConnection.execute();
	}
	public void logout(final String service)
	{
		SetServiceConnection serviceConnection = 
				new SetServiceConnection(service, false);
		serviceConnection.execute();
	}
	public ServiceConfigs getServiceConfig(final String service) 
	{
		// Returns null in three cases: no Service, no config map, or no entry for the name, since
		// HashMap.get gives null for an absent key.
		if (mService != null)
		{
			HashMap<String, ServiceConfigs> allConfigs = mService.getServiceConfigs();
			if (allConfigs != null)
			{
				
				ServiceConfigs config = allConfigs.get(service);
				return config;
			}
		}
		return null;
	}
	public ServiceConfigs getFacebookConfig() 
	{
		return 	getServiceConfig("facebook");
	}
	public ServiceConfigs getGoogleConfig() 
	{
		return 	getServiceConfig("google");
	}
	public boolean isFacebookAssociated()
	{

		return isServiceAssociated("facebook");
	}
	public boolean isFacebookReauthRequired()
	{
		// True only when an enabled promo has service "facebook" and id "reauth"; a promo for
		// "google" with id "reauth" gives false.
		if (mService == null){return false;}
		ServicePromo promo = mService.getServicePromo();
		
		if ((promo == null) || (promo.isEnabled()==false)){return false;}
		String promoId = promo.getPromoId();
		String promoService = promo.getService();
		if(!StringUtils.isNullOrEmpty(promoId) && 
				!StringUtils.isNullOrEmpty(promoService) && 
				promoService.equals("facebook") &&
				promoId.equals("reauth"))
		{
			return true;
		}
		
		return false;
	}
	public boolean isFacebookAutoLoginEnabled()
	{
		ServiceConfigs config = getFacebookConfig();
		// A missing config counts as auto-login being off.
		return (config != null) ? config.isAutoLogin() : false;
	}
	public boolean isGoogleAutoLoginEnabled()
	{
		ServiceConfigs config = getGoogleConfig();
		return (config != null) ? config.isAutoLogin() : false;
	}
	public void setServiceConnection(String service, boolean connect) 
	{
		
		// Goes through the ServiceManager that the session holds, not through this instance, so
		// the login or logout runs on that manager.
		if(connect)
		{
			mSession.getServiceManager().login(service);
		}
		else
		{
			mSession.getServiceManager().logout(service);
		}
	
	}
	private boolean isServiceAssociated(String service)
	{
		// Same lookup as getServiceConfig, but a missing level gives false instead of null.
		if (mService == null){return false;}
		HashMap<String, ServiceConfigs> allConfigs = mService.getServiceConfigs();
		if (allConfigs == null)
		{
			return false;
		}
		ServiceConfigs fbConfig = allConfigs.get(service);
		if (fbConfig != null)
		{
			return fbConfig.isAssociated();
		}
		return false;
	}
	public boolean isGoogleAssociated()
	{

		return isServiceAssociated("google");
	
	}

}
