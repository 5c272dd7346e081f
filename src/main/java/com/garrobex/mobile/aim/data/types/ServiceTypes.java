package com.garrobex.mobile.aim.data.types;

/**
 * Class to contain the different types of service events given by the server for each service
 */
public final class ServiceTypes {
	
	/**
	 * Service which returns information of promo an ad
	 */
	public static final String SERVICE_PROMO = "servicePromo";
	
	/**
	 * Set to service configs from the list of processed events after its invoked
	 */
	public static final String SERVICE_CONFIGS = "serviceConfigs";
	
	/**
	 * This returns the URL info for service
	 */
	public static final String SERVICE_URLS = "serviceURLs";
}
