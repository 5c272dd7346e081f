/*
 * Carries the status code, reason text and body of one HttpRequest call. Status 0 with a null body
 * marks a request that got no response.
 */
package com.garrobex.mobile.core.http;

/**
 * Result of an HttpRequest. status is the HTTP status code, or 0 when no response came back
 * (connection failure, timeout, cancel); statusText is the server's reason phrase, or the error in
 * the 0 case. The body of an error status is kept like any other.
 */
public class HttpResponse
{
	public int status;
	public String statusText;
	private String mResponseText;

	/**
	 * Package-private, so only code in this package builds responses.
	 */
	HttpResponse(int status, String statusText, String responseText)
	{
		this.status = status;
		this.statusText = statusText;
		mResponseText = responseText;
	}

	/**
	 * The body as text, or null when no response came back.
	 */
	public String getResponseText()
	{
		return mResponseText;
	}
}
