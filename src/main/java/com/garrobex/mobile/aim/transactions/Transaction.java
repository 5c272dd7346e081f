/*
 * Base for the app's server requests. A subclass's run builds a URL and calls executeGetRequest or
 * executePostRequest, which return the response body as text. processResponse (JSON) or
 * processXmlResponse then copies statusCode, statusDetailCode, statusText and requestId into
 * fields, and throwOnError and subclass handlers read those fields, so parsing has to come first.
 * onError stores a failure. onResponseComplete clears isExecuting, removes the task from the
 * SenderManager queue by its task id, and dispatches an ErrorEvent through the session's
 * EventManager when a failure was stored. signRequest is a static helper that appends an
 * HMAC-SHA256 signature to a query string.
 */
package com.garrobex.mobile.aim.transactions;

import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.ErrorEvent;
import com.garrobex.mobile.aim.models.EventManager;
import com.garrobex.mobile.aim.models.SenderManager;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.crypto.Crypto;
import com.garrobex.mobile.core.http.HttpHeaders;
import com.garrobex.mobile.core.http.HttpRequest;
import com.garrobex.mobile.core.http.HttpResponse;
import com.garrobex.mobile.core.util.StringUtil;
import com.crashlytics.android.Crashlytics;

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

public abstract class Transaction
{
    /**
     * Static counters shared by every subclass, and both change only while tracing is on.
     * run_count rises in the constructor and falls in finalize, while ctor_count only rises, so
     * together they give live and total objects created under tracing.
     */
    private static int run_count = 0;
    private static int ctor_count = 0;
    /**
     * The only status treated as success: throwOnError throws for anything else, and
     * UploadPhotosToFSS compares against it to pick its callback.
     */
    public static final int SUCCESS = 200;
    public static final String RESPONSE = "response";
    protected static final String STATUS_CODE = "statusCode";
    protected static final String STATUS_DETAIL_CODE = "statusDetailCode";
    protected static final String STATUS_TEXT = "statusText";
    protected static final String REQUEST_ID = "requestId";
    protected static final String DATA = "data";
    protected static final String EVENTS_TAG = "events";
    protected static final String BLOCKS_TAG = "blocks";
    
    protected int mStatusCode;
    protected int mStatusDetailCode;
    protected String mStatusText;
    /**
     * Cleared by both onError and onResponseComplete; nothing in this class sets it to true.
     */
    public boolean isExecuting = false;    
    public long timeStarted = 0;
    public boolean doesNotRequireSessionOnline = false;
    /**
     * Set by onError; onResponseComplete turns a non-null value into an ErrorEvent.
     */
    protected Error mError;    
    protected Session mSession;
    protected EventManager mEventManager;
    /**
     * Starts as the id the session hands out in the constructor and is replaced by the server's
     * requestId when a parsed response carries one.
     */
    protected int mRequestId;
    /**
     * Key under which the task is removed from the SenderManager queue on error or completion.
     */
    protected int mSenderManagerTaskId;

    protected JSONObject mResponseObject;
    
    /**
     * Holds a request only after a cancellable GET was started; while it is null, cancelGetRequest
     * does nothing.
     */
    private HttpRequest mHttpRequest = null;

    public abstract String run() throws IOException, NoSuchAlgorithmException, ParserConfigurationException;

    /**
     * Globals.getSession() must return a session here, since getEventManager is called on it at
     * once. Every new object takes one request id and one task counter value from that session.
     */
    public Transaction()
    {
        mSession = Globals.getSession();

        mEventManager = mSession.getEventManager();
        mRequestId = mSession.storeRequest();

        mSenderManagerTaskId = mSession.senderManagerTaskCounter();
        
        if (Globals.tracing())
        {
            Log.i("aim", "Transaction#Constructor(" + this.getClass().getSimpleName() + ") mSenderManagerTaskId: " +  mSenderManagerTaskId);
            // Both counters are pre-incremented inside the format call, so the first traced object
            // logs "CTOR 1 of 1".
            Log.d("aim", String.format("CTOR %d of %d Transaction Objects", ++run_count, ++ctor_count));
        }
    }

    @Override
    protected void finalize()
    {
        if (Globals.tracing())
            Log.d("aim", String.format("DTOR %d of %d Transaction objects running", --run_count, ctor_count));
        
        try
        {
            // A Throwable from the superclass finalizer is printed, not rethrown.
            super.finalize();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    public void processResponse(String string)
            throws IllegalStateException, IOException, JSONException, NoSuchAlgorithmException
    {        
        
        // A null or empty body leaves every status field unchanged and throws nothing. On a fresh
        // object mStatusCode therefore stays 0, and a later throwOnError throws.
        if (!StringUtil.isNullOrEmpty(string))
        {
            try
            {
                // The body must be an object holding a "response" object; otherwise getJSONObject
                // throws a JSONException, which the catch below logs with the raw body and
                // rethrows. Only the converted inner object is kept.
                mResponseObject = new JSONObject(string);
                mResponseObject = AIMUtils.convertJSONObject(mResponseObject.getJSONObject(RESPONSE));
                
                if (Globals.sLogResponses)
                {
                    String jsonstr = mResponseObject.toString(2);
                    LogChunks("aim", "Transaction response for " + this.getClass().getSimpleName() + "  mSenderManagerTaskId: " +  mSenderManagerTaskId + ":\n" +
                            jsonstr);
                }
    
                if (mResponseObject != null)
                {
                    // With no statusCode both codes stay 0, and statusDetailCode is read only when
                    // statusCode is present.
                    int[] statusCodes = getStatusCodes();
                    mStatusCode = statusCodes[0];
                    mStatusDetailCode = statusCodes[1];
    
                    if (mResponseObject.has(STATUS_TEXT))
                    {
                        mStatusText = mResponseObject.getString(STATUS_TEXT);
                    }
    
                    if (mResponseObject.has(REQUEST_ID))
                    {
                        mRequestId = mResponseObject.getInt(REQUEST_ID);
                    }
                }

                if (Globals.sLogHostDataUsage)
                {
                    // Counts characters of the body, not bytes: a 1500-character reply adds 1500
                    // to the running total.
                    Globals.sTotalHostDataReceived += (long)string.length();
                    AIMUtils.logDataUsage(string.length(), "data received");
                    AIMUtils.logDataUsage(Globals.sTotalHostDataReceived, "total host data received");
                }
            }
            catch (JSONException e)
            {
                Log.e("aim", "Transaction#processResponse() for " + this.getClass().getSimpleName() + " JSONException: string=" + string );
                
                throw e;
            }
        }
    }

    /**
     * Splits long text into 4000-character pieces because logcat truncates long entries, while
     * text of exactly 4000 goes out in one call. For 9000 characters, chunks is 2, so the loop
     * logs [0,4000), then [4000,8000), and, once max 12000 passes the length, the tail from 8000.
     * With response logging off, only the first piece is logged. The header line always uses the
     * "aim" tag.
     */
    private static void LogChunks(String type, String msg)
    {
        if (!Globals.tracing() && !Globals.sLogResponses)
            return;
        
        
        final int CHUNK_SIZE = 4000;
        
        if (msg.length() > CHUNK_SIZE)
        {
            // we need to chunk this result
            int chunks = msg.length() / CHUNK_SIZE;
            Log.d("aim", "LogChunks() msg.length = " + msg.length() + (Globals.sLogResponses ? " to be broken into " + (chunks + 1) + " chunks." : 
                " ONLY 1ST " + CHUNK_SIZE + " BYTES Follow...") );
                
            for (int i = 0; i <= chunks; i++)
            {
                int max = CHUNK_SIZE * (i + 1);
                if (max >= msg.length())
                {
                    Log.d(type, "LogChunks(chunk " + (i + 1) + "/" + (chunks + 1) + "):\n" + msg.substring(CHUNK_SIZE * i));
                }
                else
                {
                    Log.d(type, "LogChunks(chunk " + (i + 1) + "/" + (chunks + 1) + "):\n" + msg.substring(CHUNK_SIZE * i, max));
                }
                
                if (!Globals.sLogResponses)
                    break;
            }
        }
        else
        {
            Log.d(type, msg);
        }
    }
    
    /**
     * Remembers the name of the latest start tag, and text inside an element named statusCode,
     * statusText, statusDetailCode or requestId goes to the matching field. This happens at any
     * depth, with later elements overwriting earlier ones. An end tag clears the name, so text
     * after a closing tag is ignored. Non-numeric text in a numeric element throws
     * NumberFormatException, which is not turned into IOException.
     */
    public void processXmlResponse(String string) throws IOException
    {
        try
        {
            XmlPullParserFactory factory  = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp  = factory.newPullParser();
            xpp.setInput(new StringReader(string));

            int eventType  = xpp.getEventType ();

            String currentTag = null;
            
            while (eventType != XmlPullParser.END_DOCUMENT) 
            {
                if (eventType == XmlPullParser.START_TAG)
                {
                    currentTag = xpp.getName();
                } 
                else if (eventType  == XmlPullParser.END_TAG) 
                {
                    currentTag = null;
                } 
                else if (eventType  == XmlPullParser.TEXT) 
                {
                    if (currentTag != null)
                    {
                        if (currentTag.equals(STATUS_CODE))
                        {
                            String codeStr = xpp.getText();
                            mStatusCode = Integer.parseInt(codeStr);
                        }
                        else if (currentTag.equals(STATUS_TEXT))
                        {
                            mStatusText = xpp.getText();
                        }
                        else if (currentTag.equals(STATUS_DETAIL_CODE))
                        {
                            String codeStr = xpp.getText();
                            mStatusDetailCode = Integer.parseInt(codeStr);
                        }
                        else if (currentTag.equals(REQUEST_ID))
                        {
                            mRequestId = Integer.parseInt(xpp.getText());
                        }
                    }
                }

                eventType = xpp.next ();

            } // end while
        }
        catch (XmlPullParserException e)
        {
            Log.e("aim", "processXmlResponse(" + this.getClass().getSimpleName() + ") XmlPullParserException: string=" + string);
            // Fields set before the parse error keep their values; only the message is carried
            // into the IOException.
            throw new IOException(e.getMessage());
        }
    }

    public int getRequestId()
    {
        return mRequestId;
    }

    public int getSenderManagerTaskId()
    {
        return mSenderManagerTaskId;
    }

    /**
     * Any code other than 200 throws, including the 0 left when no status was parsed, which gives
     * "Status code 0!=200".
     */
    protected void throwOnError() throws ClientProtocolException
    {
        if (Globals.tracing())
            Log.w("aim", "Transaction#throwOnError(" + this.getClass().getSimpleName() + ") " + mStatusCode + "  " + mStatusText);

        if (mStatusCode != SUCCESS)
        {
            throw new ClientProtocolException("Status code " + mStatusCode + "!=200");
        }
    }
    
    /**
     * Call after overriding methods
     */
    public void onResponseComplete(boolean isCancelled)
    {
        if (Globals.tracing())
            Log.i("aim", "Transaction#onResponseComplete() mSenderManagerTaskId: " +  mSenderManagerTaskId);
        
        // The flag is cleared and the task leaves the queue before any stored error is dispatched.
        isExecuting = false;
        SenderManager.removeFromQueue(getSenderManagerTaskId());
        
        if (mError != null)
        {
            if (Globals.tracing())
            {
                Log.d("aim", String.format("Transaction Exception %s: %s", getClass().getSimpleName(), mError.getMessage()));
                mError.printStackTrace();
            }
            
            mEventManager.dispatchEvent(new ErrorEvent("exception", mError));
        }
    }
    
    /**
     * Only records the error and releases the task; the ErrorEvent is sent by onResponseComplete
     * if that runs afterwards.
     */
    public void onError(Error e)
    {
        mError = e;
        
        if (Globals.tracing())
        	Log.e("aim", "Transaction#onError(" + this.getClass().getSimpleName() + ") " + getSenderManagerTaskId() + " " + e.getLocalizedMessage());      
        
        isExecuting = false;
        SenderManager.removeFromQueue(getSenderManagerTaskId());   
    }

    /**
     * Returns {statusCode, statusDetailCode}, with 0 for any value not read; mResponseObject must
     * be non-null.
     */
    private int[] getStatusCodes() throws JSONException
    {
        int[] statusCodes = new int[2];
        
        if (mResponseObject.has(STATUS_CODE))
        {
            statusCodes[0] = mResponseObject.getInt(STATUS_CODE);
            
            if (mResponseObject.has(STATUS_DETAIL_CODE))
            {
                statusCodes[1] = mResponseObject.getInt(STATUS_DETAIL_CODE);
            }
        }

        return statusCodes;
    }

    /**
     * Signs postType&encoded(base)&encoded(queryString) with HMAC-SHA256 under sessionKey. It
     * returns queryString with &sig_sha256= and the trimmed, URL-encoded signature appended. For
     * GET, a/b and x=1, the signed text is GET&a%2Fb&x%3D1. Returns null when Crypto returns null
     * or throws InvalidKeyException; queryString must be non-null.
     */
    public static String signRequest(String postType, String base, String queryString, String sessionKey)
            throws UnsupportedEncodingException, NoSuchAlgorithmException
    {
        
        String fullRequest = postType + "&" + URLEncoder.encode(base, "UTF-8") + "&" + URLEncoder.encode(queryString.toString(), "UTF-8");
        
        String finalQueryString = null;

        try
        {
            String sig;
            // The trace tells only whether a key is present, never the key itself.
            if (Globals.tracing(4))
            {
                if (StringUtil.isNullOrEmpty(sessionKey))
                {
                    Log.d("aim", "signRequest: " + " session key : null");
                }
                else
                {
                    Log.d("aim", "signRequest: " + " session key : set");
                }
            }
            
            sig = Crypto.hmacSHA256Encode(sessionKey, fullRequest);
            
            if (sig != null)
            {
                sig = sig.trim();                
                finalQueryString = queryString + "&sig_sha256=" + URLEncoder.encode(sig, "UTF-8");
            }
        }
        catch (InvalidKeyException e)
        {
            e.printStackTrace();
        }

        return finalQueryString;
    }
    
    /**
     * Non-cancellable GET with a 30-second timeout (30 * 1000 ms).
     */
    protected String executeGetRequest(String apiUrl)
    {       
        if (Globals.tracing())
        {
            Log.i("aim", "executeGetRequest(" + this.getClass().getSimpleName() + ") senderManagerTaskId: " + mSenderManagerTaskId + " URL:\n" + apiUrl);
        }
        
        return executeGetRequest(apiUrl, 30 * 1000, null);
    }
    
    /**
     * Version of get request which supports cancellation
     */
    protected String executeGetRequest(String url, int timeout, boolean canBeCancelled)
    {
        // A cancellable call stores a fresh HttpRequest in mHttpRequest, replacing any earlier
        // one, so cancelGetRequest reaches only the latest request.
        if(canBeCancelled)
        {
            mHttpRequest = new HttpRequest();
            return executeGetRequest(url, timeout, mHttpRequest);
        }
        else
        {
            return executeGetRequest(url,timeout, null);
        }
    }
    
    /**
     * Uses the given instance, with an extra true flag, when there is one, and the static execute
     * otherwise. Only OutOfMemoryError is caught: the method logs it, calls
     * AIMUtils.freeMemoryAndRestart, reports it to Crashlytics and returns null.
     */
    private String executeGetRequest (String url, int timeout, HttpRequest httpRequest)
    {
        HttpResponse response;
        
        try
        {
            if (httpRequest != null)
            {
                if (Globals.tracing())
                {
                    Log.i("aim", "executeGetRequest2(" + this.getClass().getSimpleName() + ") senderManagerTaskId: " + mSenderManagerTaskId + " URL:\n" + url);
                }
                response = httpRequest.execute("GET", url, null, null, timeout, true);
            }
            else
            {
                response = HttpRequest.execute("GET", url, null, null, timeout);
            }
    
            if (Globals.tracing())
            {
                Log.i("aim", String.format("Transaction GET %s: %d - %s", this.getClass().getSimpleName(), response.status, response.statusText));
            }
    
            if (Globals.sLogHostDataUsage)
            {
                // Only the URL length counts as data sent, since the GET has no body.
                Globals.sTotalHostDataSent += (long)url.length();
                AIMUtils.logDataUsage(url.length(), "request sent ");
                AIMUtils.logDataUsage(Globals.sTotalHostDataSent, "total request data sent ");
            }
        }
        catch(OutOfMemoryError err)
        {
            Log.w("aim", "OutOfMemmoryError processing http response");
            AIMUtils.freeMemoryAndRestart();
            
            Crashlytics.logException(err);
            return null;
        }
        
        return response.getResponseText();
    }
    
    /**
     * An exception from cancelRequest is logged, not rethrown.
     */
    protected void cancelGetRequest()
    {
        try
        {
            if (mHttpRequest != null)
                mHttpRequest.cancelRequest();
        }
        catch (Exception ex)
        {
            Log.e("aim", "Error calling cancelGetRequest() " + ex.getLocalizedMessage(), ex);
        }
    }
    
    /**
     * Unlike the GET path, this takes no timeout, catches no OutOfMemoryError and adds nothing to
     * the data-usage totals.
     */
    protected String executePostRequest(String apiUrl, HttpHeaders headers, byte[] postData)
    {
        HttpResponse response = HttpRequest.post(apiUrl, headers, postData);

        if (Globals.tracing())
            Log.d("aim", String.format("Transaction POST %s: %d - %s", this.getClass().getSimpleName(), response.status, response.statusText));

        return response.getResponseText();
    }

}
