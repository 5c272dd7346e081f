/*
 * Downloads an image from a URL on a background thread and hands the result back through a
 * callback. The caller builds a loader with an id and a callback, then executes it with the URL as
 * its first argument. doInBackground fetches and decodes the image into a Drawable. onPostExecute
 * then passes the loader itself to the callback, whose getters expose the id, URL and drawable.
 */
package com.garrobex.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.garrobex.mobile.Globals;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlImageLoader extends AsyncTask<String, Void, Void> {
    private Callback mCallback;
    private Drawable mDrawable;
    private String mId;
    private String mUrl;

    public UrlImageLoader(String id, Callback callback) {
        mId = id;
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(String... urls) {

        // Only the first argument is used. A null or empty URL skips the fetch and leaves
        // mDrawable null.
        mUrl = urls[0];
        if (!StringUtils.isNullOrEmpty(mUrl)) {
            mDrawable = fetchBitmap(mUrl);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread after doInBackground, so the callback can touch views directly.
        mCallback.onComplete(this);
    }

    private BitmapDrawable fetchBitmap(String url) {
        BitmapDrawable drawable = null;
        if (!StringUtils.isNullOrEmpty(url)) {
            BufferedInputStream is = null;

            if ((Globals.sTrace & 0x40000000) != 0) {
                long tid = Thread.currentThread().getId();
                Log.d("libLifestream", "(" + tid + ")" + "UrlImageLoader.fetchBitmap: url=" + url);
            }

            // Any failure in connecting, reading or decoding is caught here. It is logged only
            // when trace bit 0x40000000 is set in Globals.sTrace, and the method then returns
            // null.
            try {
                URL aURL = new URL(url);
                URLConnection conn = aURL.openConnection();
                conn.connect();
                is = new BufferedInputStream(conn.getInputStream(), 8192);
                Bitmap bitmap = BitmapFactory.decodeStream(is);
                drawable = new BitmapDrawable(bitmap);

            } catch (Exception e) {
                if ((Globals.sTrace & 0x40000000) != 0) {
                    Log.d("libLifestream", "UrlImageLoader: Exception while loading from url=" + url);
                    Log.d("libLifestream", "" + e);
                }
            } finally {
                // The stream is null when the failure happened before it was opened. Errors from
                // close are ignored.
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception ex) {

                    }
                }
            }

        }

        return drawable;
    }

    public String getId() {
        return mId;
    }

    /**
     * Returns null before the task completes, or when the URL was empty or loading failed.
     */
    public Drawable getDrawable() {
        return mDrawable;
    }

    public String getUrl() {
        return mUrl;
    }

    public interface Callback {
        public void onComplete(UrlImageLoader loader);
    }
}
