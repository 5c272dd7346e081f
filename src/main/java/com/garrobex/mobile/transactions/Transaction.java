/*
 * Provides the shared reply handling for server calls: a subclass builds and sends its request in
 * run(), and the returned text is parsed by processResponse (JSON) or processXmlResponse (XML)
 * into the status code, detail code, status text and request id fields. throwOnError then turns
 * any status other than 200 into an exception. An error stored through onError is reported only
 * when onResponseComplete runs, by logging it and dispatching an ErrorEvent on the session's event
 * manager. The static signRequest helpers build a signed query string and use no instance state.
 */
package com.garrobex.mobile.transactions;

import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.events.ErrorEvent;
import com.garrobex.mobile.models.EventManager;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.Crypto;
import com.garrobex.mobile.utils.Utils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Base class of all Transactions
 */

public abstract class Transaction
{
	// Mandatory fields for all responses
	protected static final String STATUS_CODE = "statusCode";
	protected static final String STATUS_TEXT = "statusText";
	protected static final String STATUS_DETAIL_CODE = "statusDetailCode";
	protected static final String REQUEST_ID = "requestId";


	// Optional generic fields in response
	protected static final String DATA = "data";
	protected static final String EVENTS_TAG = "events";
	protected static final String BLOCKS_TAG = "blocks";
	/**
	 * Key of the top-level object that wraps every status field in a JSON reply.
	 */
	public static final String RESPONSE = "response";

	/**
	 * The only status code throwOnError accepts.
	 */
	public static final int SUCCESS = 200;

	// Transaction data is placed in response JSON
	protected JSONObject mResponseObject;
	protected Session mSession;
	protected EventManager mEventManager;
	protected int mStatusCode;
	protected int mStatusDetailCode;
	protected String mStatusText;
	protected int mRequestId;
	
	protected Error mError;

	/**
	 * storeRequest supplies the initial request id; a reply carrying a requestId field replaces it
	 * during parsing.
	 */
	public Transaction() {
		mSession = Globals.getSession();
		mEventManager = mSession.getEventManager();
		mRequestId = mSession.storeRequest();
	}
	
	
	public void processResponse(StringBuffer result) throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException {
		String resultStr = result.toString();
		try {
			mResponseObject = new JSONObject(resultStr);
			
			// Every field read below lives inside "response"; a reply without it makes
			// getJSONObject throw JSONException, which the catch logs with the raw text and
			// rethrows.
			mResponseObject = mResponseObject.getJSONObject(RESPONSE);
			
			if (mResponseObject == null) {
				return;
			}
	
			// A reply without statusCode leaves both codes 0, which throwOnError then treats as
			// failure.
			int[] statusCodes = getStatusCodes();
			mStatusCode = statusCodes[0];
			mStatusDetailCode = statusCodes[1];
	
			if (mResponseObject.has(STATUS_TEXT)){
				mStatusText = mResponseObject.getString(STATUS_TEXT);
			}
			
			if (mResponseObject.has(REQUEST_ID)) {
				mRequestId = mResponseObject.getInt(REQUEST_ID);
			}
		}
		catch (JSONException e) {
			Log.e("libLifestream", "JSONException in processResponse, string="+result);
			throw e;
		}
	}
	
	  
	/**
	 * Streams through the XML, remembering the most recently opened element; text counts only
	 * while that element is open, so whitespace after a closing tag is ignored. Elements match by
	 * local name at any depth, so <a><statusCode>404</statusCode></a> sets mStatusCode to 404.
	 * Non-numeric code text makes Integer.parseInt throw NumberFormatException, which is not
	 * caught here.
	 */
	public void processXmlResponse(StringBuffer result) throws IOException
	{
		String resultStr = result.toString();
		try{
		   XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		   factory.setNamespaceAware(true);
		   XmlPullParser xpp = factory.newPullParser();
		   xpp.setInput( new StringReader (resultStr));
		   int eventType = xpp.getEventType();
		   String cTag = null;
		   while (eventType != XmlPullParser.END_DOCUMENT) {
			     if(eventType == XmlPullParser.START_TAG) {
			    	 cTag = xpp.getName();
			     } else 
			     if(eventType == XmlPullParser.END_TAG) {
			    	 cTag = null;
			     } else 
			     if(eventType == XmlPullParser.TEXT) {
			    	 if (cTag != null)
			    	 {
			    		 if (cTag.equals(STATUS_CODE)) {
			    			String status = xpp.getText();
			    			mStatusCode = Integer.parseInt(status);
			    		 }
			    		 else 
			    		 if (cTag.equals(STATUS_TEXT)) {
			    			 mStatusText = xpp.getText();
			    		 }
			    		 else 
			    		 if (cTag.equals(STATUS_DETAIL_CODE)) {
			    			String statusCode = xpp.getText();
			    			mStatusDetailCode = Integer.parseInt(statusCode);	
			    		 }
			    		 else
			    		 if (cTag.equals(REQUEST_ID)) {
			    			 mRequestId = Integer.parseInt(xpp.getText());
			    		 }
			    	 }
			    }
			     
			    eventType = xpp.next();
		   }
		}
		catch (XmlPullParserException e)
		{
			Log.e("libLifestream", "XmlPullParserException in processXmlResponse, string="+resultStr);
			// Parser errors are logged with the full text, then rethrown as IOException carrying
			// only the message.
			throw new IOException(e.getMessage());
		}		    
	}

	protected void throwOnError() throws ClientProtocolException {
		if (mStatusCode != SUCCESS) {
			throw new ClientProtocolException("Status code "+mStatusCode+"!="+SUCCESS);
		}		
	}
	
	
	/*
	 * Do any thread cleanup work here
	 * isCancelled: true if async task was cancelled
	 */
	public void onResponseComplete(boolean isCancelled) {
		if (mError != null) {
			Log.e("libLifestream", "Transaction exception in " + getClass().getName() + " reason: " + mError.getMessage());
			mError.printStackTrace();
			mEventManager.dispatchEvent(new ErrorEvent("exception", mError));
		}		
	}
	
	
	/**
	 * Only stores the error; nothing is logged or dispatched until onResponseComplete.
	 */
	public void onError(Error e) {
		mError = e;
	}
	
	
	/**
	 * Each subclass builds and sends its request here and returns the raw reply body.
	 */
	public abstract StringBuffer run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException;

	/**
	 * Returns {statusCode, statusDetailCode}; the detail code is read only when statusCode is
	 * present, so a reply with only statusDetailCode yields {0, 0}.
	 */
	private int[] getStatusCodes() throws JSONException {

		int[] codeArray = new int[2];

		if (mResponseObject.has(STATUS_CODE)) {
			codeArray[0] = mResponseObject.getInt(STATUS_CODE);

			if (mResponseObject.has(STATUS_DETAIL_CODE)) {
				codeArray[1] = mResponseObject.getInt(STATUS_DETAIL_CODE);
			}
		}

		return codeArray;
	}

	protected long getDateInSeconds() {
		// Integer division truncates, e.g. 12,345 ms gives 12.
		return Utils.getDateInMilliseconds() / 1000;
	}
	
	

	// generic sign request for any post type and base url. Caller 
	// specifies signing key.
	public static String signRequest(String postType, String baseURL, String queryString, String signingKey) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{ 
		String signedRequest = null;
		String encodedBaseURL = URLEncoder.encode(baseURL, "UTF-8");
		String encodedQueryString = URLEncoder.encode(queryString.toString(), "UTF-8");
		String fullRequest = postType+"&"+encodedBaseURL+"&"+encodedQueryString;

		try {

			String sessionKeySig = Crypto.createSessionKey(fullRequest, signingKey);

			// The unencoded query is kept and the URL-encoded signature appended as sig_sha256; if
			// the key is rejected the method returns null.
			signedRequest = queryString + "&sig_sha256=" + URLEncoder.encode(sessionKeySig, "UTF-8");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return signedRequest;
	}
	
	
	// General sign request for any post type and base url. Caller does not
	// have to specify signing key. Always session key

	public static String signRequest(String postType, String baseURL, String queryString) throws UnsupportedEncodingException, NoSuchAlgorithmException
	{ 
		String signedRequest = null;
		String encodedBaseURL = URLEncoder.encode(baseURL, "UTF-8");
		String encodedQueryString = URLEncoder.encode(queryString.toString(), "UTF-8");
		String fullRequest = postType+"&"+encodedBaseURL+"&"+encodedQueryString;

		try {
			Session session = Globals.getSession();
			// Logs only when the trace mask has this bit set.
			if ((Globals.sTrace & 4) != 0) {
				Log.d("libLifestream", "signRequest:  signing with session key");
			}
			// Same base string as the overload above, but keyed with the current session's key.
			String sessionKeySig = Crypto.createSessionKey(fullRequest, session.getSessionKey());

			signedRequest = queryString + "&sig_sha256=" + URLEncoder.encode(sessionKeySig, "UTF-8");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		
		return signedRequest;
	}

	public int getRequestId() {
		return mRequestId;
	}
	
	
}
