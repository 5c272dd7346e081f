/*
 * Collects name/value pairs in insertion order, duplicates kept, for HttpRequest to set on its
 * connection.
 */
package com.garrobex.mobile.core.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Request headers in the order they were added; a name may repeat.
 */
public class HttpHeaders
{
	private final List<String[]> mHeaders = new ArrayList<String[]>();

	public void addHeader(String name, String value)
	{
		mHeaders.add(new String[] { name, value });
	}

	/**
	 * Name/value pairs, for HttpRequest.
	 */
	List<String[]> getHeaders()
	{
		// Returns the live list, not a copy.
		return mHeaders;
	}
}
