/*
 * Reads an optional number from JSON. isNull covers both a missing key and JSON null, optDouble's
 * NaN for text such as "abc" becomes null, and "2.5" gives 2.5.
 */
package com.garrobex.mobile.core.util;

import org.json.JSONObject;

public final class JSONUtil
{
	private JSONUtil()
	{
	}

	/**
	 * The value of an optional numeric field (a number or numeric text), or null when the key is
	 * absent, null or not a number.
	 */
	public static Double readDouble(JSONObject obj, String key)
	{
		if (obj == null || obj.isNull(key))
			return null;

		double value = obj.optDouble(key);
		return Double.isNaN(value) ? null : Double.valueOf(value);
	}
}
