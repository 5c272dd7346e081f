/*
 * Answers questions about external service links from a Service object's per-service config map
 * and its promo: whether a service is associated, whether auto-login is on, and whether a reauth
 * is needed. Login, logout and promo hiding are sent as transactions. The session is read from
 * Globals when the object is built, and an event listener is registered then; cleanup removes it.
 */
package com.garrobex.mobile.aim.models;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.data.ServiceConfigs;
import com.garrobex.mobile.aim.data.ServicePromo;
import com.garrobex.mobile.aim.events.ServiceEvent;
import com.garrobex.mobile.aim.transactions.service.HideServicePromo;
import com.garrobex.mobile.aim.transactions.service.SetServiceConnection;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;

public class ServiceManager {
	
	private Session mSession = Globals.getSession();
	private EventManager mEventManager = mSession.getEventManager();

	private Service mService = new Service();

	/**
	 * Returns false for every event and does no work; it stays registered until cleanup is called.
	 */
	private EventListener<ServiceEvent> mServiceEventListener = new EventListener<ServiceEvent>() {

		@Override
		public boolean onEvent(ServiceEvent event) {
			return false;
		}
	};

	/**
	 * Whatever service name is given is passed unchanged to the HideServicePromo transaction.
	 */
	public void hideFacebookPromo(String service) {
		HideServicePromo setServiceAttributes = new HideServicePromo(service);
		setServiceAttributes.execute();
	}

	public ServiceManager() {
		mEventManager.addEventListener(mServiceEventListener);
	}

	public void cleanup() {
		mEventManager.removeEventListener(mServiceEventListener);
	}

	public Service getService() {
		return mService;
	}

	/**
	 * Login and logout send the same transaction type, differing only in the boolean flag.
	 */
	public void login(String service) {
		SetServiceConnection serviceConnection = new SetServiceConnection(service, true);
		serviceConnection.execute();
	}

	public void logout(String service) {
		SetServiceConnection serviceConnection = new SetServiceConnection(service, false);
		serviceConnection.execute();
	}

	/**
	 * Returns null when there is no Service, no config map, or no entry for that key.
	 */
	public ServiceConfigs getServiceConfig(String service) {
		if (mService != null) {
			HashMap<String, ServiceConfigs> allConfigs = mService.getServiceConfigs();
			if (allConfigs != null) {
				return allConfigs.get(service);
			}
		}
		return null;
	}

	public ServiceConfigs getFacebookConfig() {
		return getServiceConfig("facebook");
	}

	public ServiceConfigs getGoogleConfig() {
		return getServiceConfig("google");
	}

	public boolean isFacebookAssociated() {
		return isServiceAssociated("facebook");
	}

	/**
	 * True only when the promo exists and is enabled, its service is "facebook" and its promo id
	 * is "reauth". A "google" promo with the id "reauth" gives false.
	 */
	public boolean isFacebookReauthRequired() {

		boolean reauthRequired = false;

		if (mService != null) {

			ServicePromo servicePromo = mService.getServicePromo();
			boolean servicePromoEnabled = servicePromo != null && servicePromo.isEnabled();

			if (servicePromo != null && servicePromoEnabled) {

				String promoId = servicePromo.getPromoId();
				String service = servicePromo.getService();

				if (!StringUtil.isNullOrEmpty(promoId) && !StringUtil.isNullOrEmpty(service) && service.equals("facebook")
						&& promoId.equals("reauth")) {

					reauthRequired = true;
				}

			}

		}

		return reauthRequired;
	}

	public boolean isFacebookAutoLoginEnabled() {
		ServiceConfigs config = getFacebookConfig();
		if (config != null) {
			return config.isAutoLogin();
		}
		return false;
	}

	public boolean isGoogleAutoLoginEnabled() {
		ServiceConfigs config = getGoogleConfig();
		if (config != null) {
			return config.isAutoLogin();
		}
		return false;
	}

	/**
	 * This goes through the session's ServiceManager, which need not be this instance.
	 */
	public void setServiceConnection(String service, boolean login) {
		if (login) {
			mSession.getServiceManager().login(service);
		} else {
			mSession.getServiceManager().logout(service);
		}
	}

	/**
	 * Unknown or unconfigured services count as not associated.
	 */
	private boolean isServiceAssociated(String service) {
		if (mService != null) {
			HashMap<String, ServiceConfigs> allConfigs = mService.getServiceConfigs();
			if (allConfigs != null) {
				ServiceConfigs config = allConfigs.get(service);
				if (config != null) {
					return config.isAssociated();
				}
			}
		}
		return false;
	}

	public boolean isGoogleAssociated() {
		return isServiceAssociated("google");
	}

}
