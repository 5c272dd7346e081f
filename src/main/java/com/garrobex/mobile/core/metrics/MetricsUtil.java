/*
 * Static lookups over one stored application context, reading package data, shared preferences,
 * telephony and connectivity services, the default locale and time zone, and Build. Everything
 * except the anonymous ids is read fresh on each call.
 */
package com.garrobex.mobile.core.metrics;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.garrobex.mobile.utils.Utils;

import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The application and device facts that Metrics puts in its beacons. init() must run first.
 */
final class MetricsUtil
{
	private static final String PREFS = "metrics";
	private static final String AUTH_ID_PREFIX = "authId.";

	private static Context sContext;

	private MetricsUtil()
	{
	}

	static void init(Context appContext)
	{
		sContext = appContext;
	}

	static String getApplicationPackage()
	{
		return sContext.getPackageName();
	}

	static String getApplicationVersion()
	{
		return Utils.getClientVersion(sContext);
	}

	/**
	 * The anonymous id of this installation for a metrics domain: made once at random and kept.
	 */
	static String getAuthIdForDomain(String domain)
	{
		// The key is per domain: domain "x" is stored as "authId.x", so each domain gets its own
		// id.
		SharedPreferences prefs = sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = prefs.getString(AUTH_ID_PREFIX + domain, null);
		if (id == null)
		{
			// A UUID without its four hyphens: 32 hex characters.
			id = UUID.randomUUID().toString().replace("-", "");
			// apply() writes to disk later, but the in-memory preferences already hold the id, so
			// the next call in this process returns it.
			prefs.edit().putString(AUTH_ID_PREFIX + domain, id).apply();
		}
		return id;
	}

	/**
	 * The id the metrics back end knows the application by: its package name.
	 */
	static String getApplicationId(String appPackage)
	{
		return appPackage;
	}

	static String getCarrierName()
	{
		TelephonyManager tm = (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null ? null : tm.getNetworkOperatorName();
	}

	/** For example "en-US". */
	static String getLanguage()
	{
		Locale locale = Locale.getDefault();
		// A locale with no country gives a trailing hyphen, for example "en-".
		return locale.getLanguage() + "-" + locale.getCountry();
	}

	static String getDeviceName()
	{
		return Build.MANUFACTURER + " " + Build.MODEL;
	}

	static String getOSVersion()
	{
		return Build.VERSION.RELEASE;
	}

	/** Current offset from GMT in minutes, for example "-300". */
	static String getTimezone()
	{
		// Uses the offset at this moment, so daylight saving is included. UTC-5 gives -18000000 ms
		// / 60000 = -300, and India gives 330.
		return String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000);
	}

	/** Time zone id, for example "America/New_York". */
	static String getGeoTimezone()
	{
		return TimeZone.getDefault().getID();
	}

	/** "WIFI", "MOBILE", ... or null when not connected. */
	static String getConnectionType()
	{
		ConnectivityManager cm = (ConnectivityManager) sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info == null ? null : info.getTypeName();
	}
}
