/*
 * Downloads an image from a URL on a background thread and hands the result back through a
 * callback. The caller executes the task with a URL; doInBackground stores that URL and decodes
 * the image via fetchBitmap, then onPostExecute passes this loader to Callback.onComplete. The
 * listener reads getId, getUrl and getDrawable there; getDrawable is null when the URL was empty
 * or loading failed.
 */
package com.garrobex.mobile.aim.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlImageLoader extends AsyncTask<String, Void, Void> {
    public interface Callback {
        public void onComplete(UrlImageLoader whom);
    }

    private Callback mCallback;
    private String   mId;
    private String   mUrl;
    private Drawable mDrawable;

    public UrlImageLoader(String id, Callback callback) {
        mId = id;
        mCallback = callback;
    }

    /**
     * Only the first URL is used, and a null or empty one skips the download, leaving the drawable
     * null.
     */
    protected Void doInBackground(String... urls) {
        mUrl = urls[0];

        if (!StringUtil.isNullOrEmpty(mUrl))
            mDrawable = fetchBitmap(mUrl);

        return null;
    }

    protected void onPostExecute(Void v) {
        // The callback is dereferenced without a check, so a loader must be constructed with a
        // non-null Callback.
        mCallback.onComplete(this);
    }

    private BitmapDrawable fetchBitmap(String theUrl) {
        BitmapDrawable result = null;

        if (StringUtil.isNullOrEmpty(theUrl)) {
            return result;
        }

        if (Globals.tracing(1073741824)) {
            long tid = java.lang.Thread.currentThread().getId();
            Log.d("aim", "(" + tid + ")UrlImageLoader.fetchBitmap: url=" + theUrl);
        }

        BufferedInputStream input = null;
        try {

            URL aURL = new URL(theUrl);
            URLConnection conn = aURL.openConnection();
            conn.connect();
            int bufSize = 8192;
            input = new BufferedInputStream(conn.getInputStream(), bufSize);
            Bitmap bm = BitmapFactory.decodeStream(input);
            result = new BitmapDrawable(bm);
        } catch (Exception e) {
            if (Globals.tracing(1073741824)) {
                Log.d("aim", "UrlImageLoader: Exception while loading from url=" + theUrl);
                Log.d("aim", "" + e);
            }
        } finally {
            // Closing in finally releases the stream on both success and failure; close errors are
            // ignored.
            if (input != null) {
                try {
                    input.close();
                } catch (Exception ignored) {}
            }
        }

        return result;
    }

    public String getId() {
        return mId;
    }

    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getUrl() {
        return mUrl;
    }
}
