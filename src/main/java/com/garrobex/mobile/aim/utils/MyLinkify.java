/*
 * addLinks is the entry point. It removes the old URLSpans, has each gather method add candidate
 * LinkSpecs to one list, lets pruneOverlaps sort and thin that list, then sets one span per
 * survivor. Web, e-mail and phone matches get their URL from makeUrl; map links get the geo prefix
 * and the encoded address instead. Everything is static, and the list lives for one call.
 */
package com.garrobex.mobile.aim.utils;

import android.text.Spannable;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's Linkify: finds web addresses, e-mail addresses, phone numbers and (with a WebView)
 * street addresses in a Spannable and covers each with a URLSpan. Links are set in ascending text
 * order and never overlap, which Message relies on when it splits the text at image links.
 */
public final class MyLinkify
{
	private static final String[] WEB_SCHEMES = { "http://", "https://", "rtsp://" };
	private static final String[] EMAIL_SCHEMES = { "mailto:" };
	private static final String[] PHONE_SCHEMES = { "tel:" };
	/**
	 * Map query URL: the encoded address goes after "q=", with the position left at 0,0.
	 */
	private static final String MAP_PREFIX = "geo:0,0?q=";

	/** A phone number needs at least this many digits. */
	private static final int PHONE_NUMBER_MINIMUM_DIGITS = 5;

	private MyLinkify()
	{
	}

	/**
	 * Replaces the URLSpans of text with the links of the kinds mask names (Linkify.WEB_URLS,
	 * EMAIL_ADDRESSES, PHONE_NUMBERS, MAP_ADDRESSES or ALL).
	 */
	public static boolean addLinks(Spannable text, int mask)
	{
		// A zero mask returns before anything changes, so existing links stay. With any bit set,
		// old links are removed even when no new one is found.
		if (mask == 0)
		{
			return false;
		}

		URLSpan[] old = text.getSpans(0, text.length(), URLSpan.class);
		for (int i = old.length - 1; i >= 0; i--)
		{
			text.removeSpan(old[i]);
		}

		ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();

		if ((mask & Linkify.WEB_URLS) != 0)
		{
			gatherLinks(links, text, Patterns.WEB_URL, WEB_SCHEMES, true);
		}
		if ((mask & Linkify.EMAIL_ADDRESSES) != 0)
		{
			gatherLinks(links, text, Patterns.EMAIL_ADDRESS, EMAIL_SCHEMES, false);
		}
		if ((mask & Linkify.PHONE_NUMBERS) != 0)
		{
			gatherPhoneLinks(links, text);
		}
		if ((mask & Linkify.MAP_ADDRESSES) != 0)
		{
			gatherMapLinks(links, text);
		}

		// Every kind is gathered before pruning, so a phone number inside a web address competes
		// with it here.
		pruneOverlaps(links);

		if (links.size() == 0)
		{
			return false;
		}

		for (LinkSpec link : links)
		{
			text.setSpan(new URLSpan(link.url), link.start, link.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return true;
	}

	/**
	 * Adds every match of pattern; a web address right after '@' is the host of an e-mail
	 * address and is skipped.
	 */
	private static void gatherLinks(ArrayList<LinkSpec> links, Spannable s, Pattern pattern, String[] schemes, boolean web)
	{
		Matcher m = pattern.matcher(s);
		while (m.find())
		{
			int start = m.start();
			int end = m.end();
			if (web && start > 0 && s.charAt(start - 1) == '@')
			{
				continue;
			}

			LinkSpec spec = new LinkSpec();
			spec.url = makeUrl(m.group(0), schemes);
			spec.start = start;
			spec.end = end;
			links.add(spec);
		}
	}

	private static void gatherPhoneLinks(ArrayList<LinkSpec> links, Spannable s)
	{
		Matcher m = Patterns.PHONE.matcher(s);
		while (m.find())
		{
			// Only digits are counted, not '+'. Example: "+1234" holds 4 digits and is skipped.
			String digits = Patterns.digitsAndPlusOnly(m);
			int count = 0;
			for (int i = 0; i < digits.length(); i++)
			{
				if (Character.isDigit(digits.charAt(i)))
				{
					count++;
				}
			}
			if (count < PHONE_NUMBER_MINIMUM_DIGITS)
			{
				continue;
			}

			LinkSpec spec = new LinkSpec();
			spec.url = makeUrl(digits, PHONE_SCHEMES);
			spec.start = m.start();
			spec.end = m.end();
			links.add(spec);
		}
	}

	/**
	 * Street addresses are found by WebView.findAddress, so this needs the WebView package.
	 */
	@SuppressWarnings("deprecation")
	private static void gatherMapLinks(ArrayList<LinkSpec> links, Spannable s)
	{
		String string = s.toString();
		int base = 0;
		try
		{
			String address;
			while ((address = WebView.findAddress(string)) != null)
			{
				int start = string.indexOf(address);
				if (start < 0)
				{
					break;
				}

				LinkSpec spec = new LinkSpec();
				int length = address.length();
				int end = start + length;
				// Example: a 10-character address at index 4 gives span 4..14. The remaining text
				// starts at 14, so a next hit at index 3 there maps to 17.
				spec.start = base + start;
				spec.end = base + end;
				string = string.substring(end);
				base += end;

				spec.url = MAP_PREFIX + URLEncoder.encode(address, "UTF-8");
				links.add(spec);
			}
		}
		catch (Exception e)
		{
			// No usable WebView or encoder: no map links.
		}
	}

	/**
	 * Puts the first scheme in front of a url that has none, and lower-cases a known scheme.
	 */
	private static String makeUrl(String url, String[] schemes)
	{
		for (String scheme : schemes)
		{
			if (url.regionMatches(true, 0, scheme, 0, scheme.length()))
			{
				if (!url.regionMatches(false, 0, scheme, 0, scheme.length()))
				{
					url = scheme + url.substring(scheme.length());
				}
				return url;
			}
		}
		return schemes[0] + url;
	}

	/**
	 * Sorts the links by start and drops each one that overlaps an earlier or longer one.
	 */
	private static void pruneOverlaps(ArrayList<LinkSpec> links)
	{
		Collections.sort(links, new Comparator<LinkSpec>()
		{
			@Override
			public int compare(LinkSpec a, LinkSpec b)
			{
				if (a.start != b.start)
				{
					// Earlier start first; for the same start the longer link comes first, since a
					// larger end sorts ahead.
					return a.start < b.start ? -1 : 1;
				}
				if (a.end != b.end)
				{
					return a.end < b.end ? 1 : -1;
				}
				return 0;
			}
		});

		int i = 0;
		while (i < links.size() - 1)
		{
			LinkSpec a = links.get(i);
			LinkSpec b = links.get(i + 1);
			int remove = -1;

			// Only neighbours are compared, and after a removal i stays put so the new neighbour
			// is checked. Example: with a at 0..10 and b at 5..8, b lies inside a and is removed.
			// With a at 0..4 and b at 2..9, a is shorter and is removed.
			if (a.start <= b.start && a.end > b.start)
			{
				if (b.end <= a.end || a.end - a.start > b.end - b.start)
				{
					remove = i + 1;
				}
				else if (a.end - a.start < b.end - b.start)
				{
					remove = i;
				}
			}

			if (remove != -1)
			{
				links.remove(remove);
				continue;
			}
			i++;
		}
	}
}
