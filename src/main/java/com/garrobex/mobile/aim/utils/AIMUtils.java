/*
 * Static helpers shared by the app's screens. They style the support action bar and open links in
 * a browser, wrapping links to the two listed domains in a signed client2web redirect built from
 * the session's auth token and session key. Others decode, scale, rotate and mask bitmaps, build
 * resize, map and video-thumbnail URLs, and do small string, HTML and JSON conversions. Most
 * methods stand alone; the shared state is the lazily filled placeholder bitmaps and avatar size
 * in static fields. Many helpers read the session, context or resources from Globals, so those
 * must be set before they run.
 */
package com.garrobex.mobile.aim.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Browser;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.metrics.MetricsApplication;
import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.data.Service;
import com.garrobex.mobile.aim.models.ServiceManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.transactions.Transaction;
import com.garrobex.mobile.aim.ui.AimActivity;
import com.garrobex.mobile.aim.ui.GuestActivity;
import com.garrobex.mobile.aim.ui.TabHostActivity;
import com.garrobex.mobile.aim.ui.data.UserProxy;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class AIMUtils {

	/**
	 * API level compared with SDK_INT in isBuildVersionGingerbreadOrGreater; below it the JSON
	 * conversion helpers rewrite their input.
	 */
	public static final int		Build_VERSION_CODES_GINGERBREAD	= 9;
	/**
	 * Total border around a scaled avatar: the picture is fitted to the avatar size minus this and
	 * drawn at half of it, leaving 3 pixels of mask on the top and left.
	 */
	public static final int		ICON_BORDER_SIZE_PIXELS		= 6;
	private static final String	PROFILE						= "profile";
	private static final String	FACEBOOK					= "facebook";
	private static String		DIMSv3_URL					= "http://cdn.example/dims-global/dims3/GLOB/";
	/**
	 * Prefix of every URL returned by getDIMSUrl.
	 */
	private static final String	DIMSv4_URL					= "http://cdn.example/dims-global/dims4/GLOB/";
	public static final String	GOOGLE_MAPS_STATIC_MAPS_URL	= "http://maps.google.com/maps/api/staticmap?";
	/**
	 * Cached placeholder bitmaps, each filled on the first call of its getter and reused
	 * afterwards; they stay null until then, so read them through the getters.
	 */
	public static Bitmap		mRoundedCornerPlaceholderBuddyIcon, mPlaceholderBuddyIcon, mPlaceholderHeyTabIcon, mRoundedCornerPlaceholderGroupIcon, mPlaceholderGroupIcon;
	/**
	 * Cached height of the shadow avatar drawable; zero means it has not been measured yet (see
	 * getAvatarBitmapSize).
	 */
	public static int			mAvatarBitmapSize;

	/**
	 * Turns on the up arrow and the title and sets the title if one is given; null keeps the
	 * current title. Then it restyles the title text view to the semibold font at 16sp.
	 */
	public static void styleAIMActionBarTitleWithHomeAsUp(AppCompatActivity activity, String title) {
		ActionBar ab = activity.getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowHomeEnabled(false);
		ab.setDisplayShowTitleEnabled(true);

		if (title != null) {
			ab.setTitle(title);
		}

		int titleId;
		// From API 11 the platform action bar owns the title view, so its id is looked up by name
		// in the android package; below that the compat library's own id is used.
		if (Build.VERSION.SDK_INT >= 11) {
			Resources res = activity.getResources();
			titleId = res.getIdentifier("action_bar_title", "id", "android");
		} else {
			titleId = R.id.action_bar_title;
		}
		TextView tvTitle = (TextView) activity.findViewById(titleId);

		// If no view carries that id, the styling step is skipped instead of failing.
		if (tvTitle != null) {
			tvTitle.setTypeface(Globals.sAdelleSans_SemiBold, Typeface.NORMAL);
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		}
	}

	/**
	 * Replaces the action bar content with a custom layout holding a title area and a button.
	 * title and buttonText are string resource ids. Tapping the title area finishes the activity,
	 * so it acts as the up control, and the button gets the caller's listener. The button is
	 * returned so the caller can change it later.
	 */
	public static Button styleAIMActionBarWithHomeAsUpAndButton(final AppCompatActivity activity, int title, int buttonText, View.OnClickListener listener) {
		ActionBar ab = activity.getSupportActionBar();
		ab.setDisplayShowHomeEnabled(false);

		// Inflated with no parent because setCustomView attaches it to the action bar.
		View view = LayoutInflater.from(activity).inflate(R.layout.actionbar_w_custom_button, null);
		ab.setCustomView(view);
		ab.setDisplayShowCustomEnabled(true);

		LinearLayout titleLayout = (LinearLayout) view.findViewById(R.id.title_layout);
		titleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		TextView tv = (TextView) view.findViewById(R.id.title);
		tv.setText(title);
		tv.setTypeface(Globals.sAdelleSans_SemiBold, Typeface.NORMAL);

		Button button = (Button) view.findViewById(R.id.button);
		button.setText(buttonText);
		button.setTypeface(Globals.sAdelleSans_SemiBold, Typeface.NORMAL);
		button.setOnClickListener(listener);

		return button;
	}

	/**
	 * Walks back from the end past whitespace and returns the prefix that is left. Null gives an
	 * empty string, and all-whitespace input gives an empty subsequence. Example: "hi \n" has
	 * length 4, i stops at 1 ('i'), and subSequence(0, 2) is "hi".
	 */
	public static CharSequence trimTrailingWhitespace(CharSequence source) {

		if (source == null)
			return "";

		int i = source.length();

		// The loop body is empty; the condition decrements i and stops at the last non-whitespace
		// char, or at -1.
		while (--i >= 0 && Character.isWhitespace(source.charAt(i))) {
		}

		return source.subSequence(0, i + 1);
	}

	/**
	 * Opens the buddy's profile page. The URL comes from the session's service, goes through
	 * buildBrowserUrl (which may wrap it in a signed redirect), and is launched as an ACTION_VIEW
	 * intent. Non-Facebook buddies, a missing service or an empty URL do nothing. A null Uri or a
	 * missing browser shows a toast.
	 */
	public static void openFacebookProfile(Context context, UserProxy buddy, Session session) {
		// Only facebook users have a facebook profile
		if (buddy != null && buddy.isFacebook()) {
			ServiceManager serviceManager = session.getServiceManager();
			final Service facebook = serviceManager.getService();
			if (facebook != null) {
				String url = facebook.getURLByNameAndType(FACEBOOK, PROFILE);
				if (!StringUtil.isNullOrEmpty(url)) {
					Uri uri = buildBrowserUrl(url);
					if (uri != null) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						// EXTRA_APPLICATION_ID tags the intent with this package name, so the
						// browser can reuse one window for later links from this app.
						intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
						// startActivity throws when no activity handles the URI. That is caught
						// and reported with a toast instead of crashing.
						try {
							context.startActivity(intent);
						} catch (Exception e) {
							if (Globals.tracing())
								Log.d("aim", "AIMUtils.openBrowser - browser app is not found");
							Toast.makeText(context, R.string.browser_not_installed, Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(context, R.string.build_url_error, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Same launch and fallback as openFacebookProfile, but the URL is opened exactly as given,
	 * with no signing step.
	 */
	public static void openBrowserWithPlainURL(Context context, String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			if (Globals.tracing())
				Log.d("aim", "AIMUtils.openBrowser - browser app is not found");
			Toast.makeText(context, R.string.browser_not_installed, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Builds a GET URL to open an authenticated URL by client2web. Returns a string containing the full GET URL string.
	 */
	public static String buildBrowserUrlString(String url) {
		// Returns an empty string unless the session is signed on and has a session key. Hosts in
		// the two listed domains get the signed client2web URL; other hosts come back as the
		// parsed URL unchanged.
		Uri uri = Uri.parse(url);
		Session session = Globals.getSession();
		String newUrl = "";

		if (session.isSignedOn() && !StringUtil.isNullOrEmpty(session.getSessionKey())) {
			String host = uri.getHost();
			String tld = (host != null) ? host.toLowerCase() : null;

			// Hosts are compared in lowercase, as an exact name or as a suffix with a leading dot,
			// so sub.portal.example matches but myportal.example does not.
			if (tld != null && (tld.equals("portal.example") || tld.endsWith(".portal.example") || tld.equals("messenger.example") || tld.endsWith(".messenger.example"))) {
				try {
					String authParam = "a=" + session.getAuthToken().geta();
					String encodedUrl = URLEncoder.encode(url, "UTF-8");
					String devParam = "&devId=" + Session.getDevID();
					// now is in whole seconds, the same unit as the token's host and client times.
					long now = ((new Date()).getTime()) / 1000;
					// The timestamp estimates the server clock as host time plus the seconds
					// elapsed on this device since the token's client time. Example: host 1000,
					// client 900, now 950 gives ts = 1000 + 50 = 1050.
					long ts = (long) (session.getAuthToken().getHostTime() + Math.floor((now - session.getAuthToken().getClientTime())));
					String tsParam = "&ts=" + ts;

					// signRequest gets the method, the client2web endpoint, this parameter string
					// in this order, and the session key. Its result becomes the whole query of
					// the returned URL.
					String signedParams = Transaction.signRequest("GET", Session.getClient2WebUrl(), authParam + "&destUrl=" + encodedUrl + devParam + "&entryType=client2Web" + tsParam,
							session.getSessionKey());
					newUrl = Session.getClient2WebUrl() + "?" + signedParams;
				} catch (UnsupportedEncodingException e) {
					Logger.e("aim", e.toString());
				} catch (NoSuchAlgorithmException e) {
					Logger.e("aim", e.toString());
				}
			} else {
				// Other hosts are not signed; the caller gets the parsed URL back as a string.
				newUrl = uri.toString();
			}
		}

		return newUrl;
	}

	/**
	 * Builds a GET URL to open an authenticated URL by client2web. Returns a Uri containing the full GET URL string.
	 */
	public static Uri buildBrowserUrl(String url) {
		// Same signing as buildBrowserUrlString, but it returns a Uri. A signed-off session or a
		// host outside the two domains returns the parsed input unchanged, and a missing session
		// key returns null.
		Uri uri = Uri.parse(url);
		Session session = Globals.getSession();
		if (session.isSignedOn()) {
			String host = uri.getHost();
			String tld = (host != null) ? host.toLowerCase() : null;

			if (tld != null && (tld.equals("portal.example") || tld.endsWith(".portal.example") || tld.equals("messenger.example") || tld.endsWith(".messenger.example"))) {
				try {

					StringBuilder queryString = new StringBuilder();
					// The parameters are appended in the same order as in buildBrowserUrlString,
					// so both methods sign the same text for the same input.
					queryString.append("a=" + session.getAuthToken().geta());
					queryString.append("&destUrl=" + URLEncoder.encode(url, "UTF-8"));
					queryString.append("&devId=" + Session.getDevID());
					queryString.append("&entryType=client2Web");
					long now = ((new Date()).getTime()) / 1000;
					long ts = (long) (session.getAuthToken().getHostTime() + Math.floor((now - session.getAuthToken().getClientTime())));
					queryString.append("&ts=" + ts);

					// The query string always starts with "a=" and so is never empty, so this
					// branch turns on the session key alone. Null is returned when the key is
					// missing, which openFacebookProfile reports with a toast.
					if (!StringUtil.isNullOrEmpty(queryString.toString()) && !StringUtil.isNullOrEmpty(session.getSessionKey())) {
						String signedParams = Transaction.signRequest("GET", Session.getClient2WebUrl(), queryString.toString(), session.getSessionKey());
						String newUrl = Session.getClient2WebUrl() + "?" + signedParams;
						uri = Uri.parse(newUrl);
					} else {
						uri = null;
					}
				} catch (UnsupportedEncodingException e) {
					Logger.e("aim", e.toString());
				} catch (NoSuchAlgorithmException e) {
					Logger.e("aim", e.toString());
				}
			}
		}

		return uri;
	}

	/**
	 * Returns the current date in Milliseconds
	 * 
	 * @return the current date in Milliseconds
	 */
	public static long getDateInMilliseconds() {
		// Milliseconds since the Unix epoch, the same value System.currentTimeMillis() gives.
		Date theDate = new Date();
		return theDate.getTime();
	}

	/**
	 * Create a key/value hash map for a given xml response.
	 * 
	 * @param response
	 *            the xml response
	 * @return The hash map response
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	public static HashMap<String, String> createResponseMap(String response) throws XmlPullParserException, IOException {
		// Flattens XML into a map from element name to text. Each text event is stored under the
		// name of the most recent start tag, so nesting is ignored and a repeated name keeps only
		// its last text. Example: <r><id>7</id><id>9</id></r> yields {id=9}. Null input gives an
		// empty map.
		HashMap<String, String> responseMap = new HashMap<String, String>();
		if (response != null) {
			String documentstr = response;
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			// Namespace awareness makes getName return the local name without any prefix, so
			// prefixed and plain tags share keys.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(documentstr));
			int eventType = xpp.getEventType();
			String key = null;
			while (eventType != XmlPullParser.END_DOCUMENT) {
				switch (eventType) {
				case XmlPullParser.START_TAG:
					key = xpp.getName();
					break;
				case XmlPullParser.TEXT:
					responseMap.put(key, xpp.getText());
					break;
				}
				eventType = xpp.next();
			}
		}
		return responseMap;
	}

	/**
	 * Create a Unique Id of the given device
	 * 
	 * @param context
	 *            the context
	 * @return A unique device Id
	 */
	public static String createUniqueKey(Context context) {
		// Concatenates device name, model and telephony device id with no separator. getDeviceId
		// needs phone-state permission and may return null, which string concatenation appends as
		// the text "null".
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		String device = Build.DEVICE;
		String model = Build.MODEL;
		String uniqueKey = device + model + deviceId;
		return uniqueKey;
	}

	/**
	 * Returns the manifest versionName, or an empty string if the package lookup fails.
	 */
	public static String getClientVersion(Context context) {
		String version = "";
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {

		}
		return version;
	}

	/**
	 * Get the static maps api google path.
	 * 
	 * @param lat
	 *            the latitude
	 * @param lon
	 *            the longitude
	 * @param zoom
	 *            the zoom
	 * @param height
	 *            the Height
	 * @param width
	 *            the width
	 * @return The static maps api path.
	 * @throws UnsupportedEncodingException
	 */

	public static String getGoogleMapsStaticMapsUrl(double lat, double lon, int zoom, int height, int width) throws UnsupportedEncodingException {
		String markersParam = "&markers=" + URLEncoder.encode("size:mid|color:red|", "UTF-8");
		String mapsUrl = GOOGLE_MAPS_STATIC_MAPS_URL + "center=" + lat + "," + lon + "&zoom=" + zoom + "&size=" + width + "x" + height + "&language=" + "en" + markersParam + lat + "," + lon
				+ "&maptype=roadmap&format=jpeg&sensor=true";
		return mapsUrl;
	}

	public static final String getProperUrl(String improper) {
		Uri orig = Uri.parse(improper);

		String path = orig.getPath();
		String host = orig.getHost();
		String scheme = orig.getScheme();

		Uri.Builder builder = new Uri.Builder();
		Uri newUri = builder.scheme(scheme).authority(host).path(path).build();

		return newUri.toString();
	}

	/**
	 * Gets a Bitmap from the given fileUri.
	 * 
	 * @param context
	 * @param fileUri
	 * @param requestedSize
	 * @return Bitmap
	 */
	public static Bitmap getBitmap(Context context, Uri fileUri, int requestedSize) {
		// Decodes an image from a Uri in two passes. The first reads only the dimensions; the
		// second decodes with a sample size taken from the shorter side. The result is then scaled
		// so its shorter side equals requestedSize, and -1 skips all sizing. Null arguments, an
		// unopenable stream, or any exception or OutOfMemoryError during decoding give null, and
		// the error is logged.
		Bitmap bm = null;

		if (context != null && context.getContentResolver() != null && fileUri != null) {

			InputStream is = null;
			// 16 KB scratch buffer given to the decoder as inTempStorage for both passes.
			byte[] dummy = new byte[16384];

			try {
				is = context.getContentResolver().openInputStream(fileUri);

				if (is != null) {
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inTempStorage = dummy;
					opt.inJustDecodeBounds = true;

					// With inJustDecodeBounds set, the decoder returns no bitmap and only fills
					// outWidth and outHeight. This pass uses up the stream, so it is closed and
					// opened again for the real decode.
					BitmapFactory.decodeStream(is, null, opt);
					is.close();
					is = null;

					opt.inJustDecodeBounds = false;

					// determine sample size
					if (requestedSize != -1) {
						int width = opt.outWidth;
						int height = opt.outHeight;

						int originalSize = (height > width) ? width : height;

						if (originalSize > requestedSize) {
							// Integer division of the shorter side by the target. Example:
							// 3000x2000 with requestedSize 300 gives 2000/300 = 6. The decoder
							// rounds this down to a power of two, so the decoded size is only near
							// the target and the scaling step below finishes the job.
							opt.inSampleSize = originalSize / requestedSize;
						}
					}

					is = context.getContentResolver().openInputStream(fileUri); // We

					// need
					// to
					// get
					// a
					// new
					// stream
					if (is != null) {
						bm = BitmapFactory.decodeStream(is, null, opt);

						is.close();
						is = null;
					}
				}
			} catch (Exception ex) {
				Logger.e("aim", ex.getMessage(), ex);
			} catch (OutOfMemoryError err) {
				Logger.e("aim", err.getMessage(), err);
			} finally {
				// Closes the stream only when an exception left it open; the normal paths set it
				// to null after closing.
				if (is != null) {
					try {
						is.close();
					} catch (Exception ex) {
						Logger.e("aim", ex.getMessage(), ex);
					}
				}
			}

			// Scales when either side exceeds requestedSize, by the factor that makes the shorter
			// side equal to it. Example: a 750x500 decode with requestedSize 300 gives scale 0.6
			// and a 450x300 bitmap, so the longer side can stay above the target.
			if (requestedSize != -1 && bm != null && (bm.getHeight() > requestedSize || bm.getWidth() > requestedSize)) {
				int minSize = (bm.getWidth() > bm.getHeight()) ? bm.getHeight() : bm.getWidth();

				float scale = ((float) requestedSize) / minSize;
				float newWidth = bm.getWidth() * scale;
				float newHeight = bm.getHeight() * scale;

				bm = Bitmap.createScaledBitmap(bm, Float.valueOf(newWidth).intValue(), Float.valueOf(newHeight).intValue(), false);
			}
		}

		return bm;
	}

	/**
	 * Get the Icon Image of the Buddy.
	 * 
	 * @param aimId
	 * @param dimsService
	 * @return icon id null
	 */
	public static String getUserIconId(String aimId, String dimsService) {
		// Joins the two parts as id@service, using empty text for a null part. Example: "u1" and
		// "svc" give "u1@svc", and two nulls give "@".
		StringBuilder sb = new StringBuilder();
		String iconId = null;
		if (sb != null) {
			sb.append(((aimId == null) ? "" : aimId));
			sb.append("@");
			sb.append(((dimsService == null) ? "" : dimsService));
		}
		return (sb != null) ? sb.toString() : iconId;
	}

	/**
	 * Determines the Newest File from the given directory
	 * 
	 * @param dir
	 * @return newest file
	 */
	public static File findNewestFile(File dir) {
		// Searches dir and every subdirectory and returns the file with the latest lastModified
		// time. It returns null when dir is not a directory, cannot be listed, or holds no files
		// at any depth. Directories are never candidates, only files inside them. The comparison
		// is strict, so on equal times the first one found wins.
		File lastModifiedFile = null;
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			if (files != null) {
				for (File file : files) {
					if (file.isDirectory()) {
						File newerFile = findNewestFile(file);
						if (lastModifiedFile == null) {
							lastModifiedFile = newerFile;
						} else if (null != newerFile) {
							if (newerFile.lastModified() > lastModifiedFile.lastModified()) {
								lastModifiedFile = newerFile;
							}
						}
					} else {
						if (lastModifiedFile == null) {
							lastModifiedFile = file;
						} else if (file.lastModified() > lastModifiedFile.lastModified()) {
							lastModifiedFile = file;
						}
					}
				}
			}
		}
		return lastModifiedFile;
	}

	/**
	 * Escapes only angle brackets so markup shows as text; ampersands are left alone. "<b>"
	 * becomes "&lt;b&gt;", while an existing "&lt;" stays as it is.
	 */
	public static String makeHTMLTagsPlainText(String source) {
		if (source != null) {
			source = source.replace("<", "&lt;");
			source = source.replace(">", "&gt;");
		}
		return source;
	}

	/**
	 * Null gives an empty string. Example: "x"<y> becomes &quot;x&quot;&lt;y&gt;. None of these
	 * four characters is special to replaceAll's regex, and the replacements contain no $ or
	 * backslash.
	 */
	public static String convertToHTML(String content) {
		String text = "";
		if (content != null) {
			// & must be escaped first, or the & of every later &quot;, &lt; and &gt; would itself
			// be escaped again.
			text = content.replaceAll("&", "&amp;");
			text = text.replaceAll("\"", "&quot;");
			text = text.replaceAll("<", "&lt;");
			text = text.replaceAll(">", "&gt;");
		}
		return text;
	}

	public static String convertFromHTML(String content) {
		// Parses the text with the platform HTML parser and keeps only the characters, so tags are
		// dropped and entities decoded. Example: "&lt;b&gt;" comes back as "<b>".
		Spanned spanned = (Spanned) Html.fromHtml(content);
		String string = spanned.toString();
		return string;
	}

	/**
	 * After stripping HTML, replaces %d with today's date in the timestamp_date_format pattern, %t
	 * with the current time, and %n with the signed-in user's id. %n is left as it is when there
	 * is no session or no user info. Null input gives an empty string.
	 */
	public static String convertToPlainText(String content) {
		String text = "";
		if (content != null) {
			text = convertFromHTML(content);
			// One time value feeds both %d and %t, so they describe the same moment.
			long timeInMillis = System.currentTimeMillis();
			text = text.replaceAll("%d",
					TimestampManager.getDatestamp(timeInMillis, Globals.sContext.getResources().getString(
							R.string.timestamp_date_format)));
			text = text.replaceAll("%t", TimestampManager.getTimestamp(timeInMillis));

			// Get aimid from the current session.
			if (Globals.getSession() != null && Globals.getSession().getMyInfo() != null) {
				text = text.replaceAll("%n", Globals.getSession().getMyInfo().getAimId());
			}
		}
		return text;
	}

	/**
	 * Returns the 32-character lowercase hex MD5 of the string's bytes in the platform default
	 * charset. Returns null only when MD5 is not available; null input throws.
	 */
	public static String stringToMD5(String source) {
		byte[] defaultBytes = source.getBytes();
		try {
			MessageDigest algorithm = MessageDigest.getInstance("MD5");
			algorithm.reset();
			algorithm.update(defaultBytes);
			byte messageDigest[] = algorithm.digest();
			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++) {
				// Masking with 0xFF turns a negative byte into 0-255 before formatting, so -1
				// gives "ff" rather than "ffffffff". The loop below pads single digits, so 0x0A
				// becomes "0a".
				String s = Integer.toHexString(0xFF & messageDigest[i]);
				while (s.length() < 2) {
					s = "0" + s;
				}
				hexString.append(s);
			}
			return hexString.toString();
		} catch (NoSuchAlgorithmException nsae) {
		}
		return null;
	}

	public static String getBaseCameraDir() {
		// Path of the DCIM folder on primary external storage, returned as a string.
		return Environment.getExternalStorageDirectory() + "/DCIM";
	}

	public static File getCameraDir() {
		// Only a File object is made; the directory is not created here.
		File dir = new File(getBaseCameraDir() + "/Camera/aol");
		return dir;
	}

	/**
	 * Convert date to Medium date string.
	 * 
	 * @param dt
	 * @return the formatted date, or an empty string if dt is null
	 */
	public static String formatMediumDate(Date dt) {
		String res = "";
		if (dt != null) {
			// Uses the default locale's medium style, so the text depends on the device language.
			res = SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM).format(dt);
		}
		return res;
	}

	/**
	 * Builds a signed resize URL. The text resize/WxH/ (e.g. resize/100x50/ for 100 and 50) is
	 * hashed together with Long.MAX_VALUE, a fixed string and the source URL. The first seven hex
	 * chars of that MD5 become the signature. The URL is the v4 prefix, then
	 * signature/number/resize/WxH/, then the source URL unencoded. A null or empty source gives
	 * null.
	 */
	public static String getDIMSUrl(String strUrl, int preferWidth, int preferHeight) {
		String returnUrl = null;

		if (StringUtil.isNullOrEmpty(strUrl)) {
			returnUrl = null;
		} else {

			StringBuffer strBufStage2 = new StringBuffer("resize/");
			strBufStage2.append(preferWidth);
			strBufStage2.append("x");
			strBufStage2.append(preferHeight);
			strBufStage2.append("/");

			String strStage1 = "";
			StringBuffer strBufSign = new StringBuffer();
			// Long.MAX_VALUE and the resize segment also go into the final URL below, so the
			// signed text and the URL must carry the same values.
			strBufSign.append(Long.MAX_VALUE);
			strBufSign.append("<DIMS_SECRET>");
			strBufSign.append(strBufStage2.toString());
			strBufSign.append(strUrl);
			strStage1 = AIMUtils.stringToMD5(strBufSign.toString());

			// MD5 hex is 32 chars, so this holds whenever hashing succeeds; a null hash leaves the
			// result null.
			if (strStage1 != null && strStage1.length() >= 7) {
				String strSignature = strStage1.substring(0, 7);

				StringBuffer strbufFinal = new StringBuffer(DIMSv4_URL);
				strbufFinal.append(strSignature);
				strbufFinal.append("/");
				strbufFinal.append(Long.MAX_VALUE);
				strbufFinal.append("/");
				strbufFinal.append(strBufStage2.toString());
				strbufFinal.append(strUrl);
				returnUrl = strbufFinal.toString();
			}
		}
		return returnUrl;
	}

	/**
	 * Builds a thumbnail request with the source URL appended unencoded as url= and the size as
	 * target=width,height, e.g. target=120,90. A null or empty source gives null.
	 */
	public static String getBlogsmithFacesmithUrl(String strUrl, int preferWidth, int preferHeight) {
		String returnUrl = null;
		if (StringUtil.isNullOrEmpty(strUrl)) {
			returnUrl = null;
		} else {

			StringBuffer strBufReturnUrl = new StringBuffer("http://facesmith.example/thumb/");
			strBufReturnUrl.append("?");
			strBufReturnUrl.append("url=");
			strBufReturnUrl.append(strUrl);
			strBufReturnUrl.append("&target=");
			strBufReturnUrl.append(preferWidth);
			strBufReturnUrl.append(",");
			strBufReturnUrl.append(preferHeight);

			returnUrl = (strBufReturnUrl != null) ? strBufReturnUrl.toString() : null;
		}
		return returnUrl;
	}

	/**
	 * Below API 9, runs convertJSONObject on each element that is an object, in place, and returns
	 * the same array; other elements are skipped. From API 9 up, the array is returned untouched,
	 * null included.
	 */
	public static JSONArray convertJSONArray(JSONArray jsonArray) {

		// Workaround to replace Unicode characters in string fields
		// of the JSONArray for devices with Android API level < Gingerbread
		if (!AIMUtils.isBuildVersionGingerbreadOrGreater()) {
			if (jsonArray == null)
				return null;
			else {
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					JSONObject jo = jsonArray.optJSONObject(i);
					if (jo != null)
						convertJSONObject(jo);
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Below API 9, each string value is copied char by char into a new String and put back under
	 * the same key. Other value types are left alone. The object is changed in place and returned;
	 * from API 9 up nothing is done.
	 */
	public static JSONObject convertJSONObject(JSONObject jsonObject) {

		// Workaround to replace Unicode characters in string fields
		// of the JSONObject for devices with Android API level < Gingerbread
		if (!AIMUtils.isBuildVersionGingerbreadOrGreater()) {
			if (jsonObject == null)
				return null;
			else {

				for (Iterator iter = jsonObject.keys(); iter.hasNext();) {
					String key = (String) iter.next();
					Object o;
					try {
						o = jsonObject.get(key);
					} catch (JSONException e1) {
						// A key whose value cannot be read is logged and skipped, so the remaining
						// keys are still processed.
						e1.printStackTrace();
						continue;
					}
					if (o != null && o instanceof String) {
						String stringValue = (String) o;
						char[] buf = new char[stringValue.length()];
						stringValue.getChars(0, stringValue.length(), buf, 0);

						String s = new String(buf);
						try {
							jsonObject.put(key, s);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return jsonObject;
	}

	/**
	 * Creates a copy of the passed bitmap and returns a rounded bitmap.
	 * 
	 * @param bitmap
	 *            the passed bitmap.
	 * @param radiusX
	 *            the x of the round corner.
	 * @param radiusY
	 *            the y of the round corner.
	 * @return the rounded bitmap.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float radiusX, float radiusY) {
		if (bitmap == null) {
			return null;
		}
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

		paint.setAntiAlias(true);
		// Clears the new bitmap to transparent and paints an opaque rounded rectangle as the mask.
		// The source is then drawn with SRC_IN, so only pixels inside the mask keep the source
		// colours and the corners stay transparent.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(Color.BLACK);
		canvas.drawRoundRect(new RectF(rect), radiusX, radiusY, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Method to create the rounded corner buddy icon image by using the given bitmap image and shadow flag.
	 * 
	 * @param buddyIconBmp
	 *            the buddy image bitmap
	 * @param hasShadow
	 *            flag indicating whether to use a shadow bitmap or not
	 * @return the rounded cornered bitmap
	 */
	public static Bitmap getRoundedCornerBuddyIconImage(Bitmap buddyIconBmp, boolean hasShadow) {
		// The avatar drawable is the mask, and its height sets the square output size. A source of
		// any other size is first scaled so its larger side fits the avatar size minus the border.
		if (buddyIconBmp == null)
			return null;

		Bitmap dstBmp = (hasShadow) ? ((BitmapDrawable) Globals.sContext.getResources().getDrawable(R.drawable.avatar_shadow)).getBitmap() : ((BitmapDrawable) Globals.sContext.getResources()
				.getDrawable(R.drawable.avatar_no_shadow)).getBitmap();
		int avatarSize = dstBmp.getHeight();

		Bitmap srcBitmap = buddyIconBmp;

		if (srcBitmap.getHeight() != avatarSize || srcBitmap.getWidth() != avatarSize) {
			// The larger side is taken here, so the whole image fits. Example: avatar 60 and
			// source 200x100 give scale 54/200 = 0.27, a 54x27 bitmap drawn at (3,3).
			int minSize = (srcBitmap.getWidth() > srcBitmap.getHeight()) ? srcBitmap.getWidth() : srcBitmap.getHeight();

			float scale = ((float) (avatarSize - (ICON_BORDER_SIZE_PIXELS))) / minSize;
			float newWidth = srcBitmap.getWidth() * scale;
			float newHeight = srcBitmap.getHeight() * scale;

			srcBitmap = Bitmap.createScaledBitmap(srcBitmap, Float.valueOf(newWidth).intValue(), Float.valueOf(newHeight).intValue(), false);
		}

		Bitmap output = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// The avatar drawable is drawn first as the destination. SRC_IN then keeps the picture
		// only where that drawable has alpha, so its shape clips the picture while the picture
		// supplies the colour.
		canvas.drawBitmap(dstBmp, 0, 0, paint);

		paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
		// Placed 3 pixels in from the top-left corner, half the border.
		canvas.drawBitmap(srcBitmap, ICON_BORDER_SIZE_PIXELS / 2, ICON_BORDER_SIZE_PIXELS / 2, paint);

		return output;
	}

	/**
	 * Creates the rounded corner buddy icon without scaling the given bitmap.
	 * 
	 * @param buddyIconBmp
	 * @param hasShadow
	 * @return rounded bitmap, or null on failure
	 */
	public static Bitmap getRoundedCornerBuddyIconWithoutScalingBitmap(Bitmap buddyIconBmp, boolean hasShadow) {
		// Same masking as getRoundedCornerBuddyIconImage, but the source is drawn at its own size,
		// so it should already fit the avatar size minus the border; anything larger is cut off at
		// the mask edge. Uses ARGB_4444 for a smaller buffer and returns null when allocation or
		// drawing fails.
		if (buddyIconBmp == null)
			return null;

		Bitmap dstBmp = hasShadow ? getAvatarShadowBitmap() : getAvatarNoShadowBitmap();

		int avatarSize = dstBmp.getHeight();

		Bitmap srcBitmap = buddyIconBmp;
		Bitmap output = null;

		try {
			output = Bitmap.createBitmap(avatarSize, avatarSize, Config.ARGB_4444);
			Canvas canvas = new Canvas(output);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			canvas.drawBitmap(dstBmp, 0, 0, paint);

			paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
			canvas.drawBitmap(srcBitmap, ICON_BORDER_SIZE_PIXELS / 2, ICON_BORDER_SIZE_PIXELS / 2, paint);
		} catch (Exception x) {
			Logger.e("aim", x.getMessage(), x);
			output = null;
		} catch (OutOfMemoryError err) {
			Logger.e("aim", err.getMessage(), err);
			output = null;
		}

		return output;
	}

	/**
	 * Converts dips to pixels.
	 * 
	 * @param context
	 * @param dips
	 * @return pixels
	 */
	public static int dipsToPixels(Context context, int dips) {
		// Multiplies by the display density and truncates. Example: 10 dips at density 1.5 gives
		// 15, and 3 dips gives 4 (4.5 truncated).
		DisplayMetrics thisDisplay = context.getResources().getDisplayMetrics();
		Float pixels = dips * thisDisplay.density;
		return pixels.intValue();
	}

	/**
	 * Converts pixels to dips.
	 * 
	 * @param context
	 * @param pixels
	 * @return dip
	 */
	public static int pixelsToDips(Context context, int pixels) {
		DisplayMetrics thisDisplay = context.getResources().getDisplayMetrics();
		// Divides by the density and truncates toward zero. Example: 25 pixels at density 2.0
		// gives 12.
		Float dip = pixels / thisDisplay.density;
		return dip.intValue();
	}

	/**
	 * Matches only the two http prefixes checked here, at position 0, so https links or other
	 * hosts give false.
	 */
	public static boolean isYouTubeUrl(String strUrl) {
		boolean isYTUrl = false;
		if (!StringUtil.isNullOrEmpty(strUrl)) {
			if (strUrl.indexOf("http://youtu.be/") == 0) {
				isYTUrl = true;
			} else if (strUrl.indexOf("http://www.youtube.com/") == 0) {
				isYTUrl = true;
			}
		}
		return isYTUrl;
	}

	/**
	 * Short links take the video id as everything after the 16-character prefix. Long links use
	 * the v parameter, found as ?v= or else &v=, up to the next & or the end. Example:
	 * ...watch?v=abc123&t=5 gives abc123 and a thumbnail path of vi/abc123/0.jpg. Null is returned
	 * when no id is found.
	 */
	public static String getYouTubeThumbnailUrl(String strUrl) {
		String strThumbnailUrl = null;
		if (!StringUtil.isNullOrEmpty(strUrl)) {
			String strVideoId = null;
			int nFirstIndex = -1;
			int nIndex = -1;

			if ((nIndex = strUrl.indexOf("http://youtu.be/")) == 0) {
				strVideoId = strUrl.substring(16, strUrl.length());
			} else if ((nIndex = strUrl.indexOf("http://www.youtube.com/")) == 0) {
				nFirstIndex = strUrl.indexOf("?v=");
				if (nFirstIndex != -1) {
					nFirstIndex += 3;
				} else {
					nIndex = strUrl.indexOf("&v=");
					if (nIndex != -1) {
						nFirstIndex = nIndex + 3;
					}
				}
				// Reset so the substring below only runs when a v parameter was found.
				nIndex = -1;
				if (nFirstIndex != -1) {
					nIndex = strUrl.indexOf("&", nFirstIndex);
					if (nIndex == -1) {
						nIndex = strUrl.length();
					}
				}
				if (nFirstIndex != -1 && nIndex != -1) {
					strVideoId = strUrl.substring(nFirstIndex, nIndex);
				}
			}
			if (!StringUtil.isNullOrEmpty(strVideoId)) {
				strThumbnailUrl = "http://img.youtube.com/vi/" + strVideoId + "/0.jpg";
			}
		}
		return strThumbnailUrl;
	}

	/**
	 * Calendar.DAY_OF_WEEK in the default time zone: 1 for Sunday through 7 for Saturday.
	 */
	public static int getCurrentDayOfWeek() {
		Calendar calendar = Calendar.getInstance();
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		return dayOfWeek;
	}

	/**
	 * Built on the first call from its drawable with the shadow mask, then served from the static
	 * field.
	 */
	public static Bitmap getPlaceholderHeyTabIcon() {
		if (mPlaceholderHeyTabIcon == null) {
			mPlaceholderHeyTabIcon = AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes, R.drawable.hey_placeholder_icon), true);
		}
		return mPlaceholderHeyTabIcon;
	}

	/**
	 * Same lazy caching as getPlaceholderHeyTabIcon, using the buddy placeholder drawable.
	 */
	public static Bitmap getRoundedCornerPlaceholderBuddyIcon() {
		if (mRoundedCornerPlaceholderBuddyIcon == null) {
			mRoundedCornerPlaceholderBuddyIcon = AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes, R.drawable.placeholderbuddy), true);
		}
		return mRoundedCornerPlaceholderBuddyIcon;
	}

	/**
	 * Same lazy caching, using the regular group drawable.
	 */
	public static Bitmap getRoundedCornerPlaceholderGroupIcon() {
		if (mRoundedCornerPlaceholderGroupIcon == null) {
			mRoundedCornerPlaceholderGroupIcon = AIMUtils.getRoundedCornerBuddyIconImage(BitmapFactory.decodeResource(Globals.sRes, R.drawable.group_regular), true);
		}
		return mRoundedCornerPlaceholderGroupIcon;
	}

	/**
	 * Unmasked decode of the buddy placeholder, cached the same way.
	 */
	public static Bitmap getPlaceholderBuddyIcon() {
		if (mPlaceholderBuddyIcon == null) {
			mPlaceholderBuddyIcon = BitmapFactory.decodeResource(Globals.sRes, R.drawable.placeholderbuddy);
		}
		return mPlaceholderBuddyIcon;
	}

	/**
	 * Unmasked decode of the group drawable, cached the same way.
	 */
	public static Bitmap getPlaceholderGroupIcon() {
		if (mPlaceholderGroupIcon == null) {
			mPlaceholderGroupIcon = BitmapFactory.decodeResource(Globals.sRes, R.drawable.group_regular);
		}
		return mPlaceholderGroupIcon;
	}

	/**
	 * Queries the media store orientation column of a content Uri and returns its value as
	 * degrees. It returns 0 when the query gives no cursor, no row or an empty value.
	 * getColumnIndexOrThrow throws if the provider lacks that column.
	 */
	public static int getBitmapRotationAngleIfOrientationNonZero(Uri imageUri, Context context) {
		int rotationAngle = 0;
		// works for media uri
		String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
		Cursor cursor = context.getContentResolver().query(imageUri, orientationColumn, null, null, null);
		if (cursor != null) {
			int orientationColumnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION);
			// "NONE" marks that no row was read, which keeps the angle at 0.
			String orientation = "NONE";
			if (cursor.moveToFirst()) {
				orientation = cursor.getString(orientationColumnIndex);
			}
			if (Globals.tracing()) {
				Log.d("aim", "The orientation of image is : " + orientation);
			}
			if (!StringUtil.isNullOrEmpty(orientation) && !orientation.equals("NONE")) {
				rotationAngle = Integer.parseInt(orientation);
			}
			cursor.close();
		}
		return rotationAngle;
	}

	/**
	 * Finds how far the stored image is rotated: from EXIF for file Uris, from the media store for
	 * content Uris. It returns a rotated copy, or the passed bitmap itself when the angle is 0,
	 * the scheme is neither, or EXIF reading fails.
	 */
	public static Bitmap getFixedRotatedBitmap(Uri imageUri, Bitmap loadedBitmap, Context context) {
		int rotationAngle = 0;
		if (imageUri.getScheme().equals("file")) { // works for file uri
			ExifInterface exif;
			try {
				exif = new ExifInterface(imageUri.getPath());
				int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				// Flipped and transposed EXIF orientations match no case and leave the angle at 0.
				switch (rotation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotationAngle = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotationAngle = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotationAngle = 270;
					break;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if (imageUri.getScheme().equals("content")) {
			// works for content uri
			rotationAngle = getBitmapRotationAngleIfOrientationNonZero(imageUri, context);
		}
		// Rotation allocates a new bitmap, so it is skipped when no turn is needed.
		if (rotationAngle != 0) {
			loadedBitmap = getRotatedBitmap(loadedBitmap, rotationAngle);
		}
		return loadedBitmap;
	}

	/**
	 * Rotates clockwise on screen by the angle. createBitmap with a matrix moves the result back
	 * into view, swaps width and height for 90 and 270, and filters because the last argument is
	 * true.
	 */
	public static Bitmap getRotatedBitmap(Bitmap loadedBitmap, int rotatationAngle) {
		Matrix m = new Matrix();
		m.postRotate(rotatationAngle);
		return Bitmap.createBitmap(loadedBitmap, 0, 0, loadedBitmap.getWidth(), loadedBitmap.getHeight(), m, true);
	}

	/**
	 * Centre-crops to a square of the shorter side; a square input is returned as the same object.
	 * Example: 100x160 gives a 100x100 crop starting at y = 30.
	 */
	public static Bitmap getSquareBitmap(Bitmap bitmap) {
		Bitmap squareBitmap = bitmap;
		int bitmapHeight = bitmap.getHeight();
		int bitmapWidth = bitmap.getWidth();
		if (bitmapHeight > bitmapWidth) { // height ==> width
			squareBitmap = Bitmap.createBitmap(bitmap, 0, (bitmapHeight - bitmapWidth) / 2, bitmapWidth, bitmapWidth); // crop
																														// :
																														// x,
																														// y,
																														// width
																														// &
																														// height
		} else if (bitmapWidth > bitmapHeight) { // width ==> height
			squareBitmap = Bitmap.createBitmap(bitmap, (bitmapWidth - bitmapHeight) / 2, 0, bitmapHeight, bitmapHeight);
		}
		return squareBitmap;

	}

	/**
	 * True only when the text contains the HTML 4 public DOCTYPE prefix, matched case-sensitively,
	 * and fromHtml then returns non-null.
	 */
	public static boolean isHtml(String content) {

		boolean result = false;

		if (!StringUtil.isNullOrEmpty(content)) {

			if (content.contains("<!DOCTYPE HTML PUBLIC")) {
				Spanned sp = Html.fromHtml(content);
				if (sp != null) {
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Arrays and bare values give false, since only a JSONObject parse is tried.
	 */
	public static boolean isJSON(String content) {
		try {
			new JSONObject(content);
		} catch (JSONException ex) {
			return false;
		}
		return true;
	}

	/**
	 * Fetches the drawable on each call; the cast needs avatar_shadow to be a bitmap drawable.
	 */
	public static Bitmap getAvatarShadowBitmap() {
		BitmapDrawable bd = (BitmapDrawable) Globals.sContext.getResources().getDrawable(R.drawable.avatar_shadow);
		return bd.getBitmap();
	}

	public static Bitmap getAvatarNoShadowBitmap() {
		BitmapDrawable bd = (BitmapDrawable) Globals.sContext.getResources().getDrawable(R.drawable.avatar_no_shadow);
		return bd.getBitmap();
	}

	/**
	 * Measured from the shadow drawable on the first call, then served from the cached field.
	 */
	public static int getAvatarBitmapSize() {
		if (mAvatarBitmapSize == 0) {
			mAvatarBitmapSize = getAvatarShadowBitmap().getHeight();
		}

		return mAvatarBitmapSize;
	}

	public static boolean isBuildVersionGingerbreadOrGreater() {
		return (android.os.Build.VERSION.SDK_INT >= Build_VERSION_CODES_GINGERBREAD);
	}

	/**
	 * Starts an activity for result to pick a picture
	 * @param activity
	 * @param request_code
	 * @param metricsAction
	 */
	public static void selectPicturesFromMediaStore(Activity activity, int request_code, String metricsAction) {

		if (!StringUtil.isNullOrEmpty(metricsAction) && StringUtil.equalsIgnoreCase(metricsAction, "Conversation History - Share Photo (Selected from Photos)")) {
			MetricsApplication.event("Conversation History - Share Photo (Selected from Photos)");
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else if (activity.getClass().getName().equals(GuestActivity.class.getName())) {
			MetricsApplication.event("Group Settings - Edit Icon (Select from Photos)");
		} else {
			MetricsApplication.event("Settings - Edit Buddy Icon (Select from Photos)");
		}

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		activity.startActivityForResult(intent, request_code);
	}

	/**
	 * Drops plain spaces only (not tabs or other whitespace) and lowercases the rest. Example: "My
	 * Group" gives "mygroup". Null or empty input is returned unchanged.
	 */
	public static String removeSpaces(String label) {
		if (!StringUtil.isNullOrEmpty(label)) {
			return label.replace(" ", "").toLowerCase();
		}

		return label;

	}

	/**
	 * Collapses every run of whitespace to one space and trims the ends. Example: "  on
	 * the\tmove " becomes "on the move".
	 */
	public static String removeExtraSpaces(String strStatus) {
		if (!StringUtil.isNullOrEmpty(strStatus)) {
			return strStatus.replaceAll("\\s+", " ").trim();
		} else {
			return strStatus;
		}
	}

	/**
	 * Only a 12-char string starting with +1 is reformatted, and the rest is not checked for
	 * digits. Example: +15551234567 becomes (555) 123-4567. Null input throws.
	 */
	public static String formatAsPhoneIfPhone(String label) {
		// Format Mobile Nos which come like this : +1XXXXXXXXXX
		if (label.length() == 12 && label.startsWith("+1")) {
			return String.format("(%s) %s-%s", label.substring(2, 5), label.substring(5, 8), label.substring(8, 12));
		}

		return label;
	}

	/**
	 * 
	 * @param bytes
	 *            fetched data
	 * @return formatted data byte count
	 */
	public static String humanReadableByteCount(long bytes) {
		// Uses base-1024 units; the exponent is the floor of log base 1024 and picks the prefix
		// letter. Example: 1536 bytes gives exp 1, prefix K and "1.5 KB". Counts below 1024 are
		// shown as a plain number of B.
		int unit = 1024;
		if (bytes < unit)
			return bytes + " B";
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		char pre = ("KMGTPE").charAt(exp - 1);
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * 
	 * @param dataSize
	 * @param url
	 *            to identify the request which fetched the host data
	 */
	public static void logDataUsage(long dataSize, String url) {
		// Logged at debug level under the HOST_DATA tag whether or not tracing is on.
		Log.d("HOST_DATA", url + ": " + humanReadableByteCount(dataSize));
	}

	/**
	 * Loads the icon into the image view, with placeholder Taking into account Picasso init and null/empty strings
	 * @param strUrl
	 * @param imgView
	 * @param placeHolderDrawable
	 */
	public static void loadUrlIntoImageViewWithPlaceholder(String strUrl, ImageView imgView, int placeHolderDrawable) {
		// Null or empty strings do nothing, so the view keeps whatever image it already shows.
		if (!StringUtil.isNullOrEmpty(strUrl)) {
			loadUriIntoImageViewWithPlaceholder(Uri.parse(strUrl), imgView, placeHolderDrawable);
		}
	}

	/**
	 * Loads the icon into the image view, with placeholder Taking into account Picasso init and null/empty strings
	 * @param uri
	 * @param imgView
	 * @param placeHolderDrawable
	 */
	public static void loadUriIntoImageViewWithPlaceholder(final Uri uri, ImageView imgView, int placeHolderDrawable) {
		// The load is skipped when any input is missing or the placeholder id is negative. Picasso
		// shows the placeholder while loading; the callback only logs the outcome.
		if (uri != null && imgView != null && imgView.getContext() != null && placeHolderDrawable >= 0) {
			Picasso.with(imgView.getContext())
					.load(uri)
					.placeholder(placeHolderDrawable)
					.into(imgView, new Callback() {

						@Override
						public void onSuccess() {
							if (Globals.tracing())
								Log.d("aim", "Picasso#onSuccess()");
						}

						@Override
						public void onError() {
							Log.w("aim", "Picasso#onError() " + uri.toString());
						}

					});
		}
	}

	/**
	 * Busy, away, occupied and idle, in any case, map to the busy label, invisible to its own
	 * label, and every other value to available. Null presence throws.
	 */
	public static String getPresenceString(Context c, String presence) {

		if (presence.equalsIgnoreCase("busy") || presence.equalsIgnoreCase("away") || presence.equalsIgnoreCase("occupied") || presence.equalsIgnoreCase("idle")) {
			return c.getString(R.string.busy);
		} else if (presence.equalsIgnoreCase("invisible")) {
			return c.getString(R.string.invisible);
		} else {
			return c.getString(R.string.available);
		}
	}
	
	/**
	 * Clears chats and lifestream data and finishes the tab host if it exists. Then it starts
	 * AimActivity with the out-of-memory extra set to true. Nothing happens when the global
	 * context is null.
	 */
	public static void freeMemoryAndRestart() {
		if (Globals.sContext != null) {
			if (Globals.getSession() != null) {
				
				//clear all sensitive data;
				Globals.getSession().getConversationManager().resetAllChats();
				Globals.getSession().getLifestreamManager().clearAllData();
				
				if (TabHostActivity.get() != null) {
					TabHostActivity.get().finish();
				}
			}
			
			Intent aimActivityIntent = new Intent(Globals.sContext, AimActivity.class);
			aimActivityIntent.putExtra("AimActivity.extraOutOfMemoryError", true);
			// NEW_TASK is needed when an activity is started from a context that is not an
			// activity.
			aimActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Globals.sContext.startActivity(aimActivityIntent);
		}
	}
	
	public static void showNotConnected(TextView notConnectedTextView) {
		
		// Uses the wifi wording when the global wifi status is true, and the general not-connected
		// text otherwise.
		if (Globals.sContext.getWifiStatus()) {
			notConnectedTextView.setText(Globals.sContext.getResources().getString(R.string.aim_not_connected_wifi));
		} else {
			notConnectedTextView.setText(Globals.sContext.getResources().getString(R.string.aim_not_connected));
		}
	}
}
