/*
 * Keeps process-wide static registration settings that each RegistrationWebRequest reads when it
 * executes: the developer id goes into every request body, and the base URL is looked up again on
 * every call. Until init runs, the id is null, and param() then leaves devId out of the body.
 */
package com.garrobex.mobile.core.registration;

import com.garrobex.mobile.aim.models.Session;

/**
 * Settings of the registration library, set once at application start: the server preset
 * ("prod", "qa", "qh" or "red"), which Session keeps, and the developer id sent with registration
 * calls.
 */
public final class RegistrationConfiguration
{
	private static String sDevId;

	private RegistrationConfiguration()
	{
	}

	public static void init(String server, String devId)
	{
		sDevId = devId;
	}

	public static String getDevId()
	{
		return sDevId;
	}

	/**
	 * Base URL of the registration calls, ending in "/". Session.setServer sets it for the same
	 * preset that init receives, and the "base_url" setting points it at base + "reg/", so it is
	 * read from Session on every call.
	 */
	static String getBaseUrl()
	{
		return Session.getBaseRegUrl();
	}
}
