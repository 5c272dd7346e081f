/*
 * Builds the user agent from the given client name, the version Utils.getClientVersion reports,
 * Build fields and the default locale, all read again on every call.
 */
package com.garrobex.mobile.core.util;

import android.content.Context;
import android.os.Build;

import com.garrobex.mobile.utils.Utils;

import java.util.Locale;

/**
 * The user agent the app sends on HTTP requests and sets on its web views.
 */
public final class UserAgentUtil
{
	private UserAgentUtil()
	{
	}

	/**
	 * For example "AIM_Android/3.1.2 (Android; 35; 15; 12345; en-US)": client name and version,
	 * then SDK level, release, incremental build and language-country.
	 */
	public static String getUserAgent(Context context, String clientName)
	{
		String clientVersion = Utils.getClientVersion(context);

		Locale locale = Locale.getDefault();
		// The parts are joined with "-", so en and US give "en-US", and a locale without a country
		// gives "en-".
		String language = locale.getLanguage() + "-" + locale.getCountry();

		return clientName + "/" + clientVersion + " (Android; " + Build.VERSION.SDK_INT + "; " + Build.VERSION.RELEASE + "; "
				+ Build.VERSION.INCREMENTAL + "; " + language + ")";
	}
}
