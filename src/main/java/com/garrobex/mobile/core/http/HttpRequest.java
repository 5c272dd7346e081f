/*
 * Sends one request per call. send opens an HttpURLConnection, applies timeouts, user agent and
 * headers, streams an optional body, then reads the status and the body text, decoding gzip and
 * taking the charset from Content-Type. execute wraps send and turns any IOException into status
 * 0. For a cancellable request the connection is published in mConnection, so cancelRequest on
 * another thread can disconnect it; mCancelled marks that case in the log and is checked once
 * before connecting.
 */
package com.garrobex.mobile.core.http;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Blocking HTTP client over HttpURLConnection. Every request carries the user agent set with
 * setUserAgent(). An error status (4xx, 5xx) comes back as a normal HttpResponse with its body; a
 * request that gets no response at all comes back with status 0 and a null body. Call it off the
 * UI thread.
 */
public class HttpRequest
{
	/**
	 * 30 seconds, applied separately to connecting and to each read.
	 */
	private static final int DEFAULT_TIMEOUT = 30 * 1000;
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/**
	 * Static and volatile: one user agent for all requests, visible to whichever thread sends.
	 */
	private static volatile String sUserAgent;

	private volatile HttpURLConnection mConnection;
	private volatile boolean mCancelled;

	public static void setUserAgent(String userAgent)
	{
		sUserAgent = userAgent;
	}

	public static String getUserAgent()
	{
		return sUserAgent;
	}

	/**
	 * One request, not cancellable. A body is sent for POST and PUT; a POST without a content-type
	 * header is sent as form data.
	 */
	public static HttpResponse execute(String method, String url, HttpHeaders headers, byte[] body, int timeoutMs)
	{
		return new HttpRequest().execute(method, url, headers, body, timeoutMs, false);
	}

	/**
	 * As the static execute(); when cancellable, cancelRequest() from another thread ends the
	 * request, which then returns status 0.
	 */
	public HttpResponse execute(String method, String url, HttpHeaders headers, byte[] body, int timeoutMs, boolean cancellable)
	{
		mCancelled = false;
		try
		{
			return send(method, url, headers, body, timeoutMs, cancellable);
		}
		catch (IOException e)
		{
			// The flag set by cancelRequest labels the failure as a cancel rather than as the I/O
			// error the disconnect caused.
			String reason = mCancelled ? "cancelled" : e.toString();
			Log.w("aim", "HttpRequest " + method + " failed: " + reason);
			return new HttpResponse(0, reason, null);
		}
	}

	public void cancelRequest()
	{
		mCancelled = true;
		// Read once into a local, because send clears mConnection in its finally block on the
		// other thread.
		HttpURLConnection connection = mConnection;
		if (connection != null)
			connection.disconnect();
	}

	public static HttpResponse post(String url, HttpHeaders headers, byte[] body)
	{
		return execute("POST", url, headers, body, DEFAULT_TIMEOUT);
	}

	public static HttpResponse get(String url, HashMap<String, String> headers)
	{
		HttpHeaders httpHeaders = new HttpHeaders();
		if (headers != null)
		{
			for (Map.Entry<String, String> header : headers.entrySet())
				httpHeaders.addHeader(header.getKey(), header.getValue());
		}
		return execute("GET", url, httpHeaders, null, DEFAULT_TIMEOUT);
	}

	/**
	 * GET returning the body (also of an error status); a request without response throws.
	 */
	public static StringBuffer sendGetRequest(String url) throws IOException
	{
		return new StringBuffer(new HttpRequest().send("GET", url, null, null, DEFAULT_TIMEOUT, false).getResponseText());
	}

	private HttpResponse send(String method, String url, HttpHeaders headers, byte[] body, int timeoutMs, boolean cancellable)
			throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (cancellable)
			mConnection = connection;
		try
		{
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeoutMs);
			connection.setReadTimeout(timeoutMs);
			connection.setUseCaches(false);
			if (sUserAgent != null)
				connection.setRequestProperty("User-Agent", sUserAgent);
			if (headers != null)
			{
				// setRequestProperty replaces an earlier value of the same name. So for a repeated
				// name the last value wins, and a User-Agent given here overrides sUserAgent.
				for (String[] header : headers.getHeaders())
					connection.setRequestProperty(header[0], header[1]);
			}

			boolean sendsBody = body != null && ("POST".equals(method) || "PUT".equals(method));
			if (sendsBody)
			{
				// This comes after the caller's headers, so a Content-Type they set is kept.
				if (connection.getRequestProperty("Content-Type") == null)
					connection.setRequestProperty("Content-Type", FORM_CONTENT_TYPE);
				connection.setDoOutput(true);
				// Sets Content-Length from the array length and streams the body rather than
				// buffering it.
				connection.setFixedLengthStreamingMode(body.length);
			}
			if (mCancelled)
				throw new IOException("cancelled");

			connection.connect();
			if (sendsBody)
			{
				OutputStream out = connection.getOutputStream();
				out.write(body);
				out.close();
			}

			int status = connection.getResponseCode();
			// Status 400 and above reads the error stream, which can be null. That case yields an
			// empty body, so only the IOException path gives a null body.
			InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
			String text = in == null ? "" : readText(in, connection.getContentEncoding(), connection.getContentType());
			return new HttpResponse(status, connection.getResponseMessage(), text);
		}
		finally
		{
			// Runs on success and failure alike, and clears mConnection so a later cancelRequest
			// does not touch this finished connection.
			connection.disconnect();
			mConnection = null;
		}
	}

	private static String readText(InputStream in, String contentEncoding, String contentType) throws IOException
	{
		try
		{
			if ("gzip".equalsIgnoreCase(contentEncoding))
				in = new GZIPInputStream(in);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				bytes.write(buffer, 0, count);
			return new String(bytes.toByteArray(), charsetOf(contentType));
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The charset parameter of a content type, UTF-8 when absent or unknown.
	 */
	private static Charset charsetOf(String contentType)
	{
		if (contentType != null)
		{
			for (String param : contentType.split(";"))
			{
				param = param.trim();
				if (param.regionMatches(true, 0, "charset=", 0, 8))
				{
					try
					{
						// For "text/html; charset=\"ISO-8859-1\"" the parameter becomes ISO-8859-1
						// once the quotes are stripped. An unknown or malformed name throws a
						// RuntimeException and falls back to UTF-8.
						return Charset.forName(param.substring(8).replace("\"", "").trim());
					}
					catch (RuntimeException e)
					{
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}
