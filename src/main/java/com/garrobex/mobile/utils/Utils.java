package com.garrobex.mobile.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.models.ServiceManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.Transaction;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Generic utility methods
 * 
 */
public class Utils {

    private static final String FACEBOOK = "facebook";
    private static final String PROFILE = "profile";

    /**
     * Opens the buddy's Facebook profile in the browser: the service's profile URL with the AIM id
     * appended. Does nothing for a null or non-Facebook proxy, a missing service or an empty URL.
     */
    public static void openFacebookProfile(Context context, UserProxy proxy, Session session)
    {
        if(proxy != null && proxy.isFacebook())
        {
            ServiceManager sm = session.getServiceManager();
            Service facebookService = sm.getService();
            if(facebookService != null)
            {
                String profile = facebookService.getURLByNameAndType(FACEBOOK, PROFILE);
                if (!StringUtil.isNullOrEmpty(profile))
                {
                    openBrowser(context, profile + proxy.getUser().getAimId());
                }
            }
        }
    }

    /**
     * Keeps an HTML link span with its original range and flags, so setText can put it back after
     * Linkify.
     */
    private static class UrlHolder {
        URLSpan mSpan;
        int mStart;
        int mEnd;
        int mFlags;
    }
    
    /**
     * Format arguments: 1 and 2 are latitude and longitude, used for both the center and the
     * marker; 3 is zoom; 4 and 5 are width and height.
     */
    public static final String MAPQUEST_GETMAP_URL = "http://www.mapquestapi.com/staticmap/v3/getmap?"
    		+ "key=YOUR_MAPQUEST_KEY"
    		+ "&center=%1$f,%2$f"
    		+ "&zoom=%3$d"
    		+ "&size=%4$d,%5$d"
    		+ "&type=map"
    		+ "&imagetype=jpeg"
    		+ "&pois=blue,%1$f,%2$f"
    		+ "&declutter=true"
    		+ "&scalebar=false";

	/**
     * Opens the browser to an external app or the in-app browser
     * 
     * @param context
     *            Context of the app
     * @param url
     *            The url to browse to
     */
    public static void openBrowser(final Context context, final String url, final int zoomLevel) {

        final Uri uri = buildBrowserUrl(url);

        final Intent i = new Intent("android.intent.action.VIEW", uri);

        i.putExtra("browser.initialZoomLevel", zoomLevel);
        i.putExtra("com.android.browser.application_id", context.getPackageName());
        context.startActivity(i);
    }

    /**
     * Opens the browser to an external app or the in-app browser
     * 
     * @param context
     *            Context of the app
     * @param url
     *            The url to browse to
     */
    public static void openBrowser(final Context context, final String url) {

        final Uri uri = buildBrowserUrl(url);

        final Intent i = new Intent("android.intent.action.VIEW", uri);
        i.putExtra("com.android.browser.application_id", context.getPackageName());
        context.startActivity(i);
    }

    /**
     * Create an alert dialog
     * 
     * @param activity
     *            - Reference to the parent context calling this method
     * @param msgID
     *            - String id of the message to display
     */
    public static AlertDialog createAlertDialog(final Activity activity, final int msgID) {
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name).setPositiveButton(R.string.ok, null)
                .setMessage(msgID).create();
    }

    /**
     * Signs the url and wraps it in the client2web url
     * 
     * @param url
     *            Url to sign
     * @return The uri to pass to the browser
     */
    public static Uri buildBrowserUrl(final String url) {

        // When not signed on, for other hosts, or when encoding or signing fails, the plainly
        // parsed url is returned.
        Uri uri = Uri.parse(url);
        final Session session = Globals.getSession();
        if (session.isSignedOn()) {
            final String tld = uri.getHost() != null ? uri.getHost().toLowerCase() : null;

            // Matches the bare domain or any subdomain. The leading dot keeps out hosts that
            // merely end in the same letters.
            if ((tld != null) && (tld.equals("garrobex.com") || tld.endsWith(".garrobex.com") || tld.equals("aim.com")
                    || tld.endsWith(".aim.com"))) {
                try {
                    final String params = "a=" + session.getAuthToken().geta();
                    // ts shifts local time onto server time: now in seconds, minus client time,
                    // plus host time. For example 1000 - 990 + 5000 = 5010.
                    final String s2Sign = params + "&destUrl=" + URLEncoder.encode(url, "UTF-8") + "&devId="
                            + Session.getDevID() + "&entryType=client2Web" + "&ts="
                            + (long) (Math.floor(new Date().getTime() / 1000 - session.getAuthToken().getClientTime())
                                    + session.getAuthToken().getHostTime());
                    final String signedParams = Transaction.signRequest("GET", Session.getClient2WebUrl(), s2Sign, session.getSessionKey());
                    final String f = Session.getClient2WebUrl() + "?" + signedParams;
                    uri = Uri.parse(f);
                } catch (final UnsupportedEncodingException e) {
                    Log.e("libLifestream", e.toString());
                } catch (final NoSuchAlgorithmException e) {
                    Log.e("libLifestream", e.toString());
                }
            }

        }
        return uri;
    }

    /**
     * Get milliseconds since the epoch
     * 
     * @return The date stamp
     */
    public static long getDateInMilliseconds() {
        final Date theDate = new Date();
        return theDate.getTime();
    }

    /**
     * Creates a lookup hashtable mapping the content in an xml response
     * 
     * @return A lookup table of elements
     * @throws XmlPullParserException
     * @throws IOException
     */
    public static HashMap<String, String> createResponseMap(final String response)
            throws XmlPullParserException, IOException {
        // Each text node is stored under the name of the latest start tag. Repeated tags keep only
        // the last value, and nesting is flattened. A null response gives an empty map.
        final HashMap<String, String> responseMap = new HashMap<String, String>();
        
        if (response != null) {
	        final String documentstr = response;
	        final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	        factory.setNamespaceAware(true);
	        final XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(new StringReader(documentstr));
	
	        String key = null;
	        int eventType = xpp.getEventType();
	        while (eventType != XmlPullParser.END_DOCUMENT) {
	            if (eventType == XmlPullParser.START_TAG) {
	                key = xpp.getName();
	            } else if (eventType == XmlPullParser.TEXT) {
	                responseMap.put(key, xpp.getText());
	            }
	            eventType = xpp.next();
	        }
        } 
        return responseMap;
    }

    public static void setText(final String content, final TextView tv, final View.OnClickListener listener) {

        // Null or empty content hides the view by capping its height at zero.
        if (StringUtil.isNullOrEmpty(content)) {
            tv.setMaxHeight(0);
        } else {

            final Spanned spannedContent = Html.fromHtml(content);
            tv.setText(spannedContent);
            if (listener == null) {
                Linkify.addLinks(tv, Linkify.ALL);
            } else {
                // Look for any links contained in html tags
                final URLSpan[] spans = spannedContent.getSpans(0, spannedContent.length(), URLSpan.class);
                // Linkify.addLinks removes existing URLSpans, so the HTML links are recorded with
                // their positions before it runs.
                UrlHolder[] urls = null;
                int len = spans.length;
                if (len > 0) {
                    urls = new UrlHolder[len];
                    for (int i = 0; i < len; ++i) {
                        final URLSpan span = spans[i];
                        final UrlHolder holder = new UrlHolder();
                        holder.mStart = spannedContent.getSpanStart(span);
                        holder.mEnd = spannedContent.getSpanEnd(span);
                        holder.mFlags = spannedContent.getSpanFlags(span);
                        holder.mSpan = span;
                        urls[i] = holder;
                    }
                }
                // Look for plain text e-mail addresses, phone numbers and map addresses
                Linkify.addLinks(tv, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
                if (len > 0) {
                    final Spannable fullSpan = (Spannable) tv.getText();

                    for (int i = 0; i < len; ++i) {
                        final UrlHolder holder = urls[i];

                        // Puts each HTML link back at its original range with its original flags.
                        fullSpan.setSpan(holder.mSpan, holder.mStart, holder.mEnd, holder.mFlags);
                    }

                    final MovementMethod m = tv.getMovementMethod();
                    // Links only respond to taps with LinkMovementMethod. It is set only when
                    // another method is in place.
                    if ((m == null) || !(m instanceof LinkMovementMethod)) {
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                }

                tv.setOnClickListener(listener);
            }

        }
    }

    /**
     * Creates a key that the current device can be uniquely identified with
     * 
     * @param context
     *            Current context of the app
     * @return {@link String} - Device name + Model + Device id
     */
    public static String createUniqueKey(final Context context) {
        final TelephonyManager tm = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));

        final String deviceID = tm.getDeviceId();

        final String deviceBrand = Build.DEVICE;
        final String deviceModel = Build.MODEL;

        // Parts are joined without a separator. A null device id is appended as the text "null".
        return deviceBrand + deviceModel + deviceID;
    }

    /**
     * Converts the time from some number of seconds to a formated string in days, hours and minutes.
     * 
     * @param time
     *            The time to convert
     * @return formatted time in hours and minutes, example 1hr 22m.
     */
    public static String convertTime(final int time) {
        // Takes seconds. Days are unbounded, hours wrap at 24 and minutes at 60, leftover seconds
        // are dropped, and minutes never show below 1. For example 90061 gives "1d 1hr 1m", and
        // 3600 gives "1hr 1m".
        StringBuffer timestamp = new StringBuffer();
        int min = (time / 60) % 60;
        if (min < 1) {
            min = 1;
        }

        final int hrs = (time / 3600) % 24;
        final int days = time / 86400;
        if (days > 0) {
            timestamp = timestamp.append(days + "d ");
        }

        if (hrs > 0) {
            timestamp = timestamp.append(hrs + "hr ");
        }

        return timestamp.append(min + "m").toString();
    }

    public static String getClientVersion(Context context) {
        // Stays empty if the package cannot be found.
        String mVersion = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // if this is the case then we are in big trouble...
        }
        return mVersion;
    }

    public static String getUserAgent(Context context) {
        String clientName = Globals.sContext.getClientName();
        String clientVersion = Utils.getClientVersion(context);

        String androidVersion = android.os.Build.VERSION.SDK;
        String firmware = android.os.Build.VERSION.RELEASE;
        String androidRevision = android.os.Build.VERSION.INCREMENTAL;
        // Gives, for example, "en-US". With no country set it ends in a bare dash.
        String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();

        return clientName + "/" + clientVersion + " (Android; " + androidVersion + "; " + firmware + "; "
                + androidRevision + "; " + language + ")";
    }

    /**
     * Case-insensitive match. A null test returns false; a null array or element throws.
     */
    public static boolean contains(String test, String[] fields) {
        boolean result = false;

        for (String field:fields) {
            if (field.equalsIgnoreCase(test)) {
                result = true;
                break;
            }
        }

        return result;
    }
    
    /**
     * Takes height before width, but the url lists width first.
     */
    public static String getMapquestUrl(double latitude, double longitude, int zoom, int height, int width) {
    	
    	String url = "http://www.mapquestapi.com/staticmap/v3/getmap?"
    		+ "key=YOUR_MAPQUEST_KEY"
    		+ "&center=" + latitude +"," + longitude
    		+ "&zoom=" + zoom
    		+ "&size=" + width + "," + height
    		+ "&pois=blue," + latitude + "," + longitude
    		+ "&type=map"
    		+ "&imagetype=jpeg"
    		+ "&declutter=true"
    		+ "&scalebar=false";
    	return url;
    }

    /**
     * Rebuilds the url from scheme, host and path only, so port, user info, query and fragment are
     * dropped.
     */
    public static final String getProperUrl(final String improper) {
        Uri orig = Uri.parse(improper);
        String path = orig.getPath();
        String host = orig.getHost();
        String scheme = orig.getScheme();

        Uri.Builder b = new Uri.Builder();
        Uri newUri = b.scheme(scheme).authority(host).path(path).build();
        return newUri.toString();
    }

    /**
     * Returns a bitmap representation of the given image.
     * 
     * Large bitmaps will automatically be scaled to accommodate the requested size.
     * 
     * @param context
     *            the context used to open the image.
     * @param imageUri
     *            the uri of the image.
     * @param requestedSize
     *            maximum of width and height in pixels.
     * @return the bitmap or null if the image can not be decoded.
     */

	public static Bitmap getBitmap(Context context, Uri imageUri, int requestedSize) {

		Bitmap b = null;

		// Temp storage for image decoding
		byte[] tmp = new byte[16384];
		try {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inTempStorage = tmp;
			// First pass reads only the dimensions. The stream is opened again for the real decode
			// because the first one has been read.
			options.inJustDecodeBounds = true;

			BitmapFactory.decodeStream(context.getContentResolver()
					.openInputStream(imageUri), null, options);

			int w = options.outWidth;
			int h = options.outHeight;

			int originalSize = (h > w) ? h : w;

			options.inJustDecodeBounds = false;

			// For example, 3000x2000 with requestedSize 800 gives inSampleSize 3. The decoder
			// rounds this down to a power of two, so the result is 1500x1000 and can exceed
			// requestedSize. requestedSize must be positive: zero throws inside the try and yields
			// null.
			if (originalSize > requestedSize) {
				options.inSampleSize = originalSize / requestedSize;
			}

			b = BitmapFactory.decodeStream(context.getContentResolver()
					.openInputStream(imageUri), null, options);

		} catch (Exception ex) {
			Log.e("libLifestream", ex.getMessage(), ex);
		}

		return b;
	}
	
    /**
     * Obtain UserIconId in the same format as returned by server 
     * @param aimid
     * @param userSegment
     * @return UserIconId
     */
    public static String getUserIconId(String aimid, String userSegment) {
    	// A null part becomes empty, so ("abc", null) gives "abc@".
    	StringBuilder keyStringBuilder = new StringBuilder();
    	if(keyStringBuilder != null) {
    		keyStringBuilder.append((aimid!=null)?aimid:"");
    		keyStringBuilder.append("@");
    		keyStringBuilder.append((userSegment != null)? userSegment:"");
    	}
    	return keyStringBuilder != null ? keyStringBuilder.toString(): null;
    }
    
    /**
     * Searches dir recursively and returns the regular file with the latest lastModified.
     * Directories themselves are never returned. Returns null if dir is not a directory, cannot be
     * listed, or holds no files. On a tie the first file found is kept.
     */
    public static File findNewestFile(File dir) {
    	File newestFile = null;
    	if (!dir.isDirectory()) {
    		return newestFile;
    	}
    	
    	File[] children = dir.listFiles();
    	if (children == null) {
    		return newestFile;
    	}
    	
    	for (File child : children) {
    		if (child.isDirectory()) {
    			// A subdirectory with no files returns null and leaves the current best in place.
    			File next = findNewestFile(child);
    			if (newestFile == null) {
        			newestFile = next;
        		} else if (next != null && next.lastModified() > newestFile.lastModified()) {
        			newestFile = next;
        		}
    		} else {
	    		if (newestFile == null) {
	    			newestFile = child;
	    		} else if (child.lastModified() > newestFile.lastModified()) {
	    			newestFile = child;
	    		}
    		}
    	}
    	
    	return newestFile;
    }
}
