/*
 * Final holder of three string keys: service URLs, service configs and service promo.
 */
package com.garrobex.mobile.data.types;

public final class ServiceTypes 
{
	public static final String SERVICE_URLS = "serviceURLs"; 
	public static final String SERVICE_CONFIGS = "serviceConfigs"; 
	public static final String SERVICE_PROMO = "servicePromo"; 
}
