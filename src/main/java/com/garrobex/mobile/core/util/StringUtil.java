package com.garrobex.mobile.core.util;

import android.text.Spannable;
import android.text.style.URLSpan;

import java.util.ArrayList;

/**
 * Null-safe string helpers.
 */
public final class StringUtil
{
	private StringUtil()
	{
	}

	public static boolean isNullOrEmpty(CharSequence s)
	{
		return s == null || s.length() == 0;
	}

	/**
	 * True when both are null or both hold the same text.
	 */
	public static boolean equals(String a, String b)
	{
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * As equals(), ignoring case.
	 */
	public static boolean equalsIgnoreCase(String a, String b)
	{
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	/**
	 * Parses a decimal int; null, empty or malformed text gives 0.
	 */
	public static int stringToInt(String s)
	{
		if (isNullOrEmpty(s))
			return 0;

		try
		{
			return Integer.parseInt(s.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * Splits on the literal character (no regular expression): "1.2.3" and '.' give {"1", "2", "3"}.
	 * Empty pieces are kept; null gives an empty array.
	 */
	public static String[] split(String s, char separator)
	{
		if (s == null)
			return new String[0];

		ArrayList<String> parts = new ArrayList<String>();
		int start = 0;
		int index;
		while ((index = s.indexOf(separator, start)) >= 0)
		{
			parts.add(s.substring(start, index));
			start = index + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[parts.size()]);
	}

	/**
	 * Replaces every URLSpan of the text by a URLSpanNoUnderline over the same range, in place.
	 */
	public static void removeUnderlines(Spannable text)
	{
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan span : spans)
		{
			int start = text.getSpanStart(span);
			int end = text.getSpanEnd(span);
			text.removeSpan(span);
			text.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
	}
}
