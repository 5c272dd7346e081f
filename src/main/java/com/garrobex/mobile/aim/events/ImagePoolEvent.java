/*
 * Pairs an image id with its new drawable, the drawable it replaces, and whether the new one came
 * from cache. All four are fixed at construction, and no type or status is set.
 */
package com.garrobex.mobile.aim.events;

import android.graphics.drawable.Drawable;

/**
 * Event indicating that an image has been updated.
 */
public class ImagePoolEvent extends BaseEvent {
    public static final String IMAGE_UPDATED = "imageUpdated";

    private String mImageId;
    private Drawable mBitmapData;
    private Drawable mRelatedBitmapData;
    private boolean mLoadedFromCache;

    public ImagePoolEvent(String imageId, Drawable newBitmapData, Drawable oldBitmapData, boolean loadedFromCache) {
        mImageId = imageId;
        mBitmapData = newBitmapData;
        // Taken from the oldBitmapData argument and returned by getRelatedBitmapData.
        mRelatedBitmapData = oldBitmapData;
        mLoadedFromCache = loadedFromCache;
    }

    public String getImageId() {
        return mImageId;
    }

    public Drawable getBitmapData() {
        return mBitmapData;
    }

    public Drawable getRelatedBitmapData() {
        return mRelatedBitmapData;
    }

    public boolean isLoadedFromCache(){
    	return mLoadedFromCache;
    }
}
