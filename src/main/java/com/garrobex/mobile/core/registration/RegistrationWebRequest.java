/*
 * Keeps one call's result in its status fields. send() fills them on a pool thread; onPostExecute,
 * on the UI thread, then marks the result pending and hands it to the listener through deliver().
 * setListener and removeListener let a screen detach and reattach while it is recreated, and
 * mPending makes each result reach a listener once. Subclasses supply getMethod, getParameters and
 * callListener, and may override onData.
 */
package com.garrobex.mobile.core.registration;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.http.HttpResponse;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * A call to the registration service: execute() posts the form parameters to the registration base
 * + method on a background thread and reads the reply {"response":{"statusCode", "statusText",
 * "statusDetailCode", "data"}}; the listener then gets the result on the UI thread. A result that
 * arrives while no listener is set (the screen is being recreated) is kept and delivered once the
 * next listener is set.
 */
abstract class RegistrationWebRequest<L>
{
	/**
	 * Bound to the main looper, so a posted delivery runs on the UI thread whichever thread calls
	 * setListener.
	 */
	private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

	private L mListener;
	/** A result has arrived that no listener has received yet. */
	private boolean mPending;

	int mStatusCode;
	String mStatusText;
	int mStatusDetailCode;

	/** The method name, appended to the registration base URL. */
	abstract String getMethod();

	/** The call's own form parameters, each as param() gives it. */
	abstract String getParameters();

	/** Reads the data of a 200 reply, on the background thread. */
	void onData(JSONObject data) throws JSONException
	{
	}

	/** Calls listener.onCompleted(this). */
	abstract void callListener(L listener);

	public void setListener(L listener)
	{
		mListener = listener;
		if (mPending)
		{
			// Posted, so the listener's screen has finished onCreate before it hears the result.
			sUiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					deliver();
				}
			});
		}
	}

	public void removeListener()
	{
		mListener = null;
	}

	public int getStatusCode()
	{
		return mStatusCode;
	}

	public void execute()
	{
		// Drops an undelivered result from an earlier run, so a listener set while this call runs
		// does not get the stale one.
		mPending = false;
		final String url = RegistrationConfiguration.getBaseUrl() + getMethod();
		// f=json comes first and has no "&" because param() puts "&" before each pair, giving for
		// example "f=json&devId=...&s=...". The URL and the body are both built here, on the
		// caller's thread, before the task starts.
		final String body = "f=json" + param("devId", RegistrationConfiguration.getDevId()) + getParameters();
		new AsyncTask<Void, Void, Void>()
		{
			@Override
			protected Void doInBackground(Void... params)
			{
				send(url, body);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// Runs on the UI thread after send() has set the status fields. Marking the result
				// pending first lets deliver() keep it when no listener is set.
				mPending = true;
				deliver();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void send(String url, String body)
	{
		HttpResponse response = HttpRequest.post(url, null, body.getBytes(StandardCharsets.UTF_8));
		// Without a readable reply envelope a 200 is no success.
		mStatusCode = response.status == 200 ? 0 : response.status;
		mStatusText = response.statusText;
		mStatusDetailCode = 0;
		// With no reply text the HTTP status stands: a 503 stays 503, and a 200 becomes 0.
		if (response.getResponseText() == null)
			return;
		try
		{
			JSONObject reply = new JSONObject(response.getResponseText()).getJSONObject("response");
			// A readable envelope replaces the HTTP status with the service's own. For example,
			// HTTP 200 with statusCode 200 gives 200, and onData gets the "data" object, which
			// optJSONObject leaves null when it is absent.
			mStatusCode = reply.optInt("statusCode");
			mStatusText = reply.optString("statusText");
			mStatusDetailCode = reply.optInt("statusDetailCode");
			if (mStatusCode == 200)
				onData(reply.optJSONObject("data"));
		}
		catch (JSONException e)
		{
			Log.w("aim", getClass().getSimpleName() + ": unreadable reply from " + url + ": " + e);
			// A JSONException from onData after a 200 envelope turns the result into 0, so a reply
			// whose data could not be read never counts as success. An unreadable reply to an HTTP
			// error keeps the HTTP status.
			if (mStatusCode == 200)
				mStatusCode = 0;
		}
	}

	private void deliver()
	{
		// The pending flag is cleared before the callback, so the result is delivered once even if
		// a listener re-registers during the callback. With no listener, the result stays pending
		// for setListener.
		if (mPending && mListener != null)
		{
			mPending = false;
			callListener(mListener);
		}
	}

	/** "&name=value" with the value form-encoded, or "" for a null value. */
	static String param(String name, String value)
	{
		// URLEncoder's form encoding turns a space into "+", so "a b" is sent as "&name=a+b".
		return value == null ? "" : "&" + name + "=" + encode(value);
	}

	private static String encode(String value)
	{
		try
		{
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this line is not reached.
			throw new AssertionError(e);
		}
	}
}
