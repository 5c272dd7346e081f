/*
 * Shows the page named by the "url" intent extra in a JavaScript-enabled WebView that uses the
 * app's user agent, and closes the activity when the page asks to close. There are three close
 * paths: window.close through the chrome client, navigation to the application:closeWindow URL,
 * and on API 17 and later a "client" JavaScript object whose closeWindow calls finish. After each
 * page load a script defines window.external.client.closeWindow to navigate to that URL, so pages
 * calling it on any API level reach the URL check. A progress bar is visible from page start until
 * page finish.
 */
package com.garrobex.mobile.aim.ui;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsNoActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.core.util.UserAgentUtil;

/**
 * WebView Activity class
 * 
 */
public class WebViewActivity extends MetricsNoActionBarActivity
{
    private ProgressBar mProgressBar;
    private WebView     mWebView;
    /**
     * Pseudo-URL that shouldOverrideUrlLoading treats as a close request, compared without regard
     * to case.
     */
    private static final String APPLICATION_CLOSE_REDIRECT_URL = "application:closeWindow";
    private static final String INJECTED_JAVA_SCRIPT = "javascript:window.external = {};" +
            "external.client =  {closeWindow : function() " +
            "{window.location=\"" + APPLICATION_CLOSE_REDIRECT_URL + "\";return false;}};";

    @SuppressLint("JavascriptInterface")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);

        mWebView = (WebView)findViewById(R.id.webView);
        mProgressBar = (ProgressBar)findViewById(R.id.web_progress);

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setUserAgentString(
                UserAgentUtil.getUserAgent(Globals.sContext, Globals.sContext.getClientName()));

        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onCloseWindow(WebView window)
            {
                finish();
            }
        });

        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                if (!StringUtil.isNullOrEmpty(url)
                        && url.equalsIgnoreCase(APPLICATION_CLOSE_REDIRECT_URL))
                {
                    finish();
                }
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The script is injected after every finished page because a newly loaded document
                // no longer has objects defined in the previous one.
                mProgressBar.setVisibility(View.GONE);
                mWebView.loadUrl(INJECTED_JAVA_SCRIPT);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

        // Without extras nothing is loaded.
        Bundle extras = getIntent().getExtras();

        if (extras != null)
        {
            String url = extras.getString("url");
            mWebView.loadUrl(url);
        }
        // From API 17 only methods marked @JavascriptInterface can be called from script, and the
        // "client" object is registered only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            mWebView.addJavascriptInterface(new Object()
            {
                @JavascriptInterface
                public void closeWindow()
                {
                    finish();
                }
            }, "client");
        }
    }

    /**
     * Finishes the activity, the same effect as the close paths set up in onCreate.
     */
    public void closeWindow()
    {
        finish();
    }
}
