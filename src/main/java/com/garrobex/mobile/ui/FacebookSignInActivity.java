/*
 * Signs a user in through a web login page shown in a WebView and turns the page's callback into a
 * stored identity. loadPage builds the login URL and registers a bridge object named android. The
 * URL carries the device id, a long-term token request, the chat and lifestream flags, and the
 * names of the JavaScript callbacks. When the page calls onSignInSuccess, the last started page
 * must be on the login host; the identity is then built and made current. signOn is posted to the
 * UI thread, where it either resumes a signed session or authenticates with stored credentials,
 * then starts the splash screen.
 */
package com.garrobex.mobile.ui;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.AuthToken;
import com.garrobex.mobile.aim.models.IdentityPreference;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;
import com.garrobex.mobile.aim.ui.SignInActivityBase;

public class FacebookSignInActivity extends  SignInActivityBase
{
	private static final String ANDROID 			= "android";
	private static final String CB_CALLBACK 		= "onSignInSuccess";
	private static final String CB_CLOSE_CALLBACK 	= "onClose";
	
	public static final int FB_ADD_CHAT        		= 1;
	public static final int FB_ADD_LIFESTREAM  		= 2;	
	
	private WebView mFacebookLogin;
	private Handler mHandler;
	private ProgressBar mProgressBar;
	private TextView mProgressText;
	/**
	 * Written by the WebViewClient on the UI thread and read from the JavaScript bridge, which
	 * runs on a separate thread, hence volatile.
	 */
	private volatile String mPageUrl;

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.facebook_signin);
		
		mHandler = new Handler();
		mProgressBar = (ProgressBar) findViewById(R.id.facebook_login_progress);
		mProgressText = (TextView) findViewById(R.id.facebook_login_text);
		mProgressText.setVisibility(View.VISIBLE);
		mFacebookLogin = (WebView)findViewById(R.id.facebookWebView);
		mFacebookLogin.getSettings().setJavaScriptEnabled(true);

		// Don't save form data in the login page
		mFacebookLogin.getSettings().setSaveFormData(false);
		
		// Disable the browser cache
		mFacebookLogin.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mFacebookLogin.setWebChromeClient(new WebChromeClient() 
		{
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) 
			{
				// Bit 0x200 of Globals.sTrace gates web-page logging throughout this class.
				// Returning false leaves the alert to the WebView's default handling.
				if((Globals.sTrace & 0x200) != 0)
				    Log.d("libLifestream", "onJsAlert for " + url + " : " + message);
				return false;
			}
		});
		mFacebookLogin.setWebViewClient(new WebViewClient()
		{
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// Records each page as it starts, so onSignInSuccess can check where a callback
				// came from even before the page finishes loading.
				mPageUrl = url;
			}
			
			@Override
			public void onPageFinished(WebView view, String url)
			{
				// Hides the loading indicators on every finished page, including pages that failed
				// to load.
				mProgressBar.setVisibility(View.GONE);
				mProgressText.setVisibility(View.GONE);
				view.requestFocus();
				view.requestFocusFromTouch();
				if((Globals.sTrace & 0x200) != 0)
				    Log.d("libLifestream", "Page loaded: " + url);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				if((Globals.sTrace & 0x200) != 0)
				    Log.d("libLifestream", "onReceivedError for " + failingUrl + " : " + description);
			}
		});         
		// Both mode bits are set, so the URL asks for chat and lifestream together: 1 | 2 = 3.
		loadPage(FB_ADD_LIFESTREAM | FB_ADD_CHAT);
	}

	public void onSignInSuccess(final String token, final String secret, final String loginId, final String realName, final String profileURL, final String iconURL, final long hostTime, final long expiresIn)
	{	   	   
		// Rejects the callback unless the last started page is on the login host. A callback that
		// arrives before any page has started finds mPageUrl null and is ignored.
		if (!isLoginHost(mPageUrl))
			return;
		AuthToken authToken = new AuthToken(token, expiresIn, hostTime, getDateInSeconds());

		IdentityPreference currentIdentity = new IdentityPreference();	

		currentIdentity.setAuthToken(authToken);
		
		// Assign the sessionKey, 'name', 'screen name' and some other assorted metadata
		currentIdentity.setSessionKey(secret);
		currentIdentity.setScreenName(loginId);
		currentIdentity.setFriendlyName(realName);
		currentIdentity.setProfileURL(profileURL);						
		currentIdentity.setIconURL(iconURL);
		currentIdentity.setService("facebook");
		currentIdentity.setDevId(Session.getDevID());
		
		// The identity must be current before signOn runs, because signOn reads it back from the
		// identity manager.
		mIdentityManager.setCurrentIdentity(currentIdentity);
	   
		// Sign on from the UI thread
		mHandler.post(new Runnable()
		{
			// Bridge calls arrive off the UI thread, so signing on is handed to the Handler
			// created in onCreate, which runs it on the UI thread.
			public void run()
			{
				signOn();
			}
		});    
	}
	
	private boolean isLoginHost(String pageUrl)
	{
		if (pageUrl == null)
			return false;
		// Only hosts are compared, and case-insensitively; scheme, path and query are ignored, and
		// a URL without a host never matches.
		String host = Uri.parse(pageUrl).getHost();
		String loginHost = Uri.parse(Session.getFacebookLoginUrl()).getHost();
		return host != null && host.equalsIgnoreCase(loginHost);
	}
	
	protected void authenticate(String screenname, String password, String verificationToken)
	{
		try
		{
			// Any exception from authentication is reported through showError rather than
			// propagated.
			mAuthenticationManager.authenticate(screenname, password, verificationToken);
		}
		catch(Exception e)
		{
			showError();
		}
	}
	
    private void signOn() 
    {
		// AuthenticationManager.startSignedSession catches the UnsupportedEncodingException itself.
    		IdentityPreference identity = mIdentityManager.getCurrentIdentity();
    		
    	    if ((Globals.sTrace & 4) != 0)
    	        Log.d("libLifestream", "signOn: " + identity.getLabel());

    		if (identity != null)
    		{
                // The stored session key is reused only when it is non-empty, a token exists, and
                // the stored device id equals the current one. Otherwise, AIM and Lifestream
                // identities fall back to screen name and password, and other identities are not
                // authenticated here. An identity just built by onSignInSuccess has the current
                // device id and a token, so a non-empty secret leads straight to
                // startSignedSession.
                String	identityDevId	= identity.getDevId();
                String	currentDevId = Session.getDevID();

		        // If we can't use the stored session key to sign in, use the username and password
    		    if (	StringUtil.isNullOrEmpty(identity.getSessionKey())
		        		||		identity.getAuthToken() == null
                	||		identityDevId == null
                	||		!identityDevId.equals(currentDevId)	)
				{
					if (identity.isAIM() || identity.isLifestream()) 
					{
						authenticate(identity.getScreenName(), identity.getPassword(), null);
					}
				}
				else
				{
					mSession.getAuthenticationManager().startSignedSession(identity.getAuthToken(), identity.getSessionKey(), identity.isInvisible());
				}

			    // The splash screen starts whichever branch ran.
			    startSplashActivity(identity.getScreenName());
			} 
    }
    
	private void loadPage(int mode)
	{
		// For mode 3 the query becomes
		// devId=<id>&tokenType=longTerm&addChat=1&addLifestream=1&cb=window.android.onSignInSuccess&closeCB=window.android.onClose.
		StringBuffer url = new StringBuffer();
		String targetUrl = Session.getFacebookLoginUrl();
		url.append(targetUrl);
		url.append("?");
		
        url.append("devId=");
        url.append(Session.getDevID());
        
		// The token type is requested as 'longTerm'
		url.append("&tokenType=");
		url.append("longTerm");

		// Each flag is sent as an explicit 0 or 1, so the page always receives both parameters.
		if ((mode & FB_ADD_CHAT) != 0)
		{
			url.append("&addChat=1");
		}
		else
		{
			url.append("&addChat=0");
		}
		
		if ((mode & FB_ADD_LIFESTREAM) != 0)
		{
			url.append("&addLifestream=1");
		}
		else
		{
			url.append("&addLifestream=0");
		}
		
		// Register the javascript callbacks, reached through "window.android.onSignInSuccess" and "window.android.onClose"
        url.append("&cb=window.");
		url.append(ANDROID);
		url.append(".");
		url.append(CB_CALLBACK);
		
		url.append("&closeCB=window.");
		url.append(ANDROID);
		url.append(".");
		url.append(CB_CLOSE_CALLBACK);
		
        String strUrl = url.toString();
 
        // Clear old Facebook cookies before loading the login page
        Globals.getSession().getIdentityManager().clearFacebookCookies();
        
        mFacebookLogin.loadUrl(strUrl);
        
        // Expose only onSignInSuccess to the page's javascript as "android"; before API 17 every public method would be reachable
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			mFacebookLogin.addJavascriptInterface(new Object()
			{
				// The annotation makes this method reachable from the page's JavaScript. It
				// forwards all eight arguments unchanged to the activity's onSignInSuccess, where
				// the host check happens.
				@JavascriptInterface
				public void onSignInSuccess(String token, String secret, String loginId, String realName, String profileURL, String iconURL, long hostTime, long expiresIn)
				{
					FacebookSignInActivity.this.onSignInSuccess(token, secret, loginId, realName, profileURL, iconURL, hostTime, expiresIn);
				}
			}, ANDROID);
	}
}
