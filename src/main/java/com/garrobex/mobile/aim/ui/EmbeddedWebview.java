/*
 * Shows a single page in a WebView inside an activity. onCreate reads the address from the
 * launching intent's extra_url extra and turns on JavaScript, plugins, file access, DOM storage
 * and related settings. It then installs a client that hides the progress bar when loading
 * finishes, and calls loadPage. loadPage passes the address through AIMUtils.buildBrowserUrlString
 * and loads the result, or closes the activity when either the input or the built address is
 * empty.
 */
package com.garrobex.mobile.aim.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.core.util.UserAgentUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EmbeddedWebview extends MetricsNoActionBarActivity
{

	/**
	 * Intent extra key that holds the address to show; it is read once in onCreate.
	 */
	public static final String EXTRA_URL = "extra_url";

	ProgressBar mProgressBar;
	WebView mWebview;
	String mUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.chat_network_activity);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// With no extras the address becomes an empty string; with extras but no such key,
		// getString yields null. Either way loadPage finishes the activity before anything loads.
		mUrl = bundle != null ? bundle.getString(EXTRA_URL) : "";
		mProgressBar = (ProgressBar) findViewById(R.id.chatsNetwork_progress);
		mWebview = (WebView) findViewById(R.id.chatsNetworkWebView);

		// Configure Webview settings
		mWebview.getSettings().setJavaScriptEnabled(true);

		// WebSettings.setPluginState exists only from API level 8, so older systems reach the
		// earlier boolean setter through reflection. Any reflection failure is printed and setup
		// carries on, so the page still loads.
		if (Build.VERSION.SDK_INT < 8)
		{
			try
			{
				Method method = WebSettings.class.getMethod("setPluginsEnabled", boolean.class);
				method.invoke(mWebview.getSettings(), true);
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			mWebview.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		mWebview.getSettings().setAllowFileAccess(true);
		mWebview.getSettings().setSaveFormData(true);
		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.getSettings().setDomStorageEnabled(true);
		mWebview.getSettings().setAppCacheEnabled(true);
	
	// Add a user agent if the webview has none
	
       if (StringUtil.isNullOrEmpty(mWebview.getSettings().getUserAgentString())) {
           // Set only when the WebView reports no user agent of its own, so an existing string is
           // never replaced.
           mWebview.getSettings().setUserAgentString(UserAgentUtil.getUserAgent(Globals.sContext, Globals.sContext.getClientName()));
       }
		
		// hide the progress bar once the page has loaded
		mWebview.setWebViewClient(new WebViewClient()
		{

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Runs each time a load completes. It also moves focus into the page so the page
				// can take touch and key input.
				mProgressBar.setVisibility(View.GONE);
				view.requestFocus();
				view.requestFocusFromTouch();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{

			}
		});

		// Finally, load the page
		loadPage();

	}

	/**
	 * load the page into the Webview.
	 */
	private void loadPage()
	{

		if (StringUtil.isNullOrEmpty(mUrl))
		{
			finish();
			return;
		}

		StringBuffer url = new StringBuffer();
		String strUrl;

		url.append(mUrl);
		strUrl = url.toString();
		// The built address, not the raw extra, is what gets loaded; an empty result is reported
		// with a short toast and the activity closes.
		strUrl = AIMUtils.buildBrowserUrlString(strUrl);

		if (StringUtil.isNullOrEmpty(strUrl))
		{
			Toast.makeText(this, R.string.build_url_error, Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			mWebview.loadUrl(strUrl);
		}
	}

}
