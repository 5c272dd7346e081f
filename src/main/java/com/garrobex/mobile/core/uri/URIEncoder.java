/*
 * Adapts URLEncoder's form encoding to URI-component encoding by rewriting the few characters on
 * which the two differ.
 */
package com.garrobex.mobile.core.uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class URIEncoder
{
	private URIEncoder()
	{
	}

	/**
	 * As JavaScript's encodeURIComponent: UTF-8 percent-encoding of everything except
	 * A-Z a-z 0-9 - _ . ! ~ * ' ( ); a space becomes %20.
	 */
	public static String encodeURIComponent(String s)
	{
		try
		{
			// URLEncoder has already turned a literal "+" into %2B, so every "+" left here stands
			// for a space. For example, "a b!" becomes "a+b%21" and then "a%20b!".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%21", "!").replace("%27", "'")
					.replace("%28", "(").replace("%29", ")").replace("%7E", "~");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
