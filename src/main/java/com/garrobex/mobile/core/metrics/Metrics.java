package com.garrobex.mobile.core.metrics;

import android.content.Context;
import android.os.AsyncTask;
import android.webkit.WebView;

import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.http.HttpResponse;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.uri.URIEncoder;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.HashMap;

/**
 * Generate web-metrics activities
 * 
 * Use this API to generate METRICS activities on application start/stop/screen
 * view.
 * 
 * Application must have |android.permission.INTERNET| permission and add
 * following lines in the |onCreate()| method:
 * 
 * <pre>
 * 		Metrics::start(getApplicationContext());
 * </pre>
 * 
 * and following lines in the |onDestroy()| method:
 * 
 * <pre>
 * 		Metrics::stop(); 
 * </pre>
 * 
 * You can use following lines in any screen to generate Pageview activity:
 * 
 * <pre>
 * 		Metrics::pageview("previous screen");
 * </pre>
 */
public final class Metrics {
	/* METRICS base parameters */
	private static final String TAG = "Metrics";

	/* METRICS commands */
	private static final String BASE_URL = "http://b.stats.example";
	private static final String MUNAUTH_DOMAIN = "b.stats.example";
	private static final String UNAUTH_DOMAIN = ".stats.example";
	private static final String URL_CMD_VANITY = "/vanity/";
	private static final String URL_CMD_PING = "/ping";

	/* Events parameter values */
	private static final String START = "start";
	private static final String STOP = "stop";

	private static Context mAppContext;
	private static String mUserAgent;
	private static String mAppPackage;
	private static String mAppVersion;
	private static long mPrevSessionLen = 0;
	private static long mSessionStartTS = 0;
	private static int mSessionCounter = 0;

	private Metrics() {
	}

	/**
	 * Starts a metrics session and logs the session to the metrics backend
	 * 
	 * Start event will be generated only once, in all other cases it increments
	 * session counter which will be decremented by calling
	 * {@link #stop()}method.
	 * 
	 * @param pContext
	 *            the application context
	 * 
	 * @see {@link #stop()}
	 */
	public static void start(Context pContext) {
		if (Logger.D)
			Logger.d(TAG, "start: session counter=" + mSessionCounter);

		// Only the first of nested start calls initializes and sends "start". Later calls just
		// raise the counter.
		if (mSessionCounter == 0) {
			if (Logger.D)
				Logger.d(TAG, "start: initialize new session");
			
			initUserAgent(pContext);
			// Keeps the application context, not the caller's, because it lives in a static field.
			mAppContext = pContext.getApplicationContext();
			mSessionStartTS = System.currentTimeMillis();
			MetricsUtil.init(mAppContext);

			// Package and version are resolved once and reused by later sessions.
			if (mAppPackage == null) {
				mAppPackage = MetricsUtil.getApplicationPackage();
			}
			if (mAppVersion == null) {
				mAppVersion = MetricsUtil.getApplicationVersion();
			}

			String url = buildUrl(true, START);
			executeHttpRequest(url, buildHeaders());
		}
		mSessionCounter++;
	}

	/**
	 * Stops a metrics session and logs the event to the metrics backend
	 */
	public static void stop() {

		if (Logger.D)
			Logger.d(TAG, "stop: session counter=" + mSessionCounter);
		mSessionCounter--;
		// Only the call that brings the counter back to 0 sends "stop".
		if (mSessionCounter == 0) {
			if (Logger.D)
				Logger.d(TAG, "stop: close session");
			// The URL is built before mPrevSessionLen is updated, so "stop" reports the previous
			// session's length. The ending session's length goes with the next start. Example:
			// 90500 ms gives ap_ln=90.
			String url = buildUrl(true, STOP);
			executeHttpRequest(url, buildHeaders());
			mPrevSessionLen = (System.currentTimeMillis() - mSessionStartTS) / 1000;
			// A zero start time makes pageview send nothing until the next start.
			mSessionStartTS = 0;
		}
	}

	/**
	 * Generate pageview that represents the shift to a new view within
	 * application. Nothing is sent while no session is started.
	 * 
	 * @param referer
	 *            The previous view this view displaced
	 */
	public static void pageview(String referer) {
		if (Logger.D)
			Logger.d(TAG, "pageview: " + referer);
		if (mSessionStartTS != 0) {
			String url = buildUrl(false,null);
			executeHttpRequest(url, buildHeaders(referer));
		}
	}

	private static void initUserAgent(Context pContext) {
		try {

			if (mUserAgent == null) {
				mUserAgent = HttpRequest.getUserAgent();
				if (StringUtil.isNullOrEmpty(mUserAgent)) {
					// Falls back to the WebView user agent. On any exception mUserAgent stays null
					// and the User-Agent header is left out.
					mUserAgent = new WebView(pContext).getSettings()
							.getUserAgentString();
				}
			}

		} catch (Exception ex) {
			if (Logger.E)
				Logger.e(TAG, "initUserAgent: " + ex.getMessage());
		}
	}

	private static void executeHttpRequest(final String url,
			final HashMap<String, String> headers) {
		// Each request runs on its own AsyncTask. The response is only logged.
		@SuppressWarnings("rawtypes")
		AsyncTask request = new AsyncTask() {

			@Override
			protected Object doInBackground(Object... params) {
				HttpResponse resp = HttpRequest.get(url, headers);
				if (Logger.D)
					Logger.d(TAG, "HTTP " + resp.status + ' ' + url);
				return null;
			}
		};
		request.execute();
	}

	private static HashMap<String, String> buildHeaders() {
		return buildHeaders(null);
	}

	private static HashMap<String, String> buildHeaders(String pReferrer) {
		// Sends the auth id as a cookie of the form MUNAUTHID=<id>.
		return buildHeaders("MUNAUTHID="
				+ MetricsUtil.getAuthIdForDomain(MUNAUTH_DOMAIN), pReferrer);
	}

	private static HashMap<String, String> buildHeaders(String pAuthId,
			String pReferer) {
		HashMap<String, String> res = new HashMap<String, String>();
		if (!StringUtil.isNullOrEmpty(pAuthId)) {
			res.put("Cookie", pAuthId);
		}
		if (!StringUtil.isNullOrEmpty(pReferer)) {
			res.put("Referer", pReferer);
		}
		res.put("Accept-Encoding", "gzip, deflate");
		if (!StringUtil.isNullOrEmpty(mUserAgent)) {
			res.put("User-Agent", mUserAgent);
		}
		return res;
	}

	/**
	 * Server mode goes to /ping and carries the event as ap_ev. Pageviews go to /vanity/ with no
	 * event. Empty values are left out of the query.
	 */
	private static String buildUrl(boolean pServerMode, String pCommand) {
		String app_id = MetricsUtil.getApplicationId(mAppPackage);
		String carrier_name = MetricsUtil.getCarrierName();
		String locale = MetricsUtil.getLanguage();

		String device_name = MetricsUtil.getDeviceName();
		String os_version = MetricsUtil.getOSVersion();
		String tz = MetricsUtil.getTimezone();
		String geo_tz = MetricsUtil.getGeoTimezone();
		String conn_type = MetricsUtil.getConnectionType();

		StringBuffer sb = new StringBuffer(BASE_URL);
		if (pServerMode) {
			sb.append(URL_CMD_PING);
		} else {
			sb.append(URL_CMD_VANITY);
		}
		sb.append('?');

		sb.append("ap_av=");
		sb.append(mAppVersion);

		if (!StringUtil.isNullOrEmpty(carrier_name)) {
			sb.append("&ap_cr=");
			sb.append(URIEncoder.encodeURIComponent(carrier_name));
		}

		if (pServerMode
				&& !StringUtil.isNullOrEmpty(pCommand)) {
			sb.append("&ap_ev=");
			sb.append(URIEncoder.encodeURIComponent(pCommand));
		}

		if (!StringUtil.isNullOrEmpty(locale)) {
			sb.append("&ap_la=");
			sb.append(URIEncoder.encodeURIComponent(locale));
		}

		// Left out when 0: no earlier session in this process, or one shorter than a second.
		if (mPrevSessionLen > 0) {
			sb.append("&ap_ln=");
			sb.append(mPrevSessionLen);
		}

		if (!StringUtil.isNullOrEmpty(device_name)) {
			sb.append("&ap_pl=");
			sb.append(URIEncoder.encodeURIComponent(device_name));
		}

		if (!StringUtil.isNullOrEmpty(os_version)) {
			sb.append("&ap_pv=");
			sb.append(os_version);
		}

		if (!StringUtil.isNullOrEmpty(tz)) {
			sb.append("&ap_tz=");
			sb.append(URIEncoder.encodeURIComponent(tz));
		}

		if (!StringUtil.isNullOrEmpty(geo_tz)) {
			sb.append("&ap_tzg=");
			sb.append(URIEncoder.encodeURIComponent(geo_tz));
		}

		if (!StringUtil.isNullOrEmpty(conn_type)) {
			sb.append("&ap_cn=");
			sb.append(URIEncoder.encodeURIComponent(conn_type));
		}

		sb.append("&ap_v=1");

		if (!StringUtil.isNullOrEmpty(app_id)) {
			sb.append("&h=");
			sb.append(app_id);
		}
		sb.append("&ts=");
		// Seconds, not milliseconds: 12345678 ms gives ts=12345.
		sb.append(System.currentTimeMillis() / 1000);
		return sb.toString();
	}
}
