/*
 * Event reporting an image change for an id, carrying the new Drawable, a related older Drawable
 * and whether it was loaded from cache. The constructor sets no type or status, so getType returns
 * null until setType is called, e.g. with IMAGE_UPDATED.
 */
package com.garrobex.mobile.events;

import android.graphics.drawable.Drawable;

public class ImagePoolEvent extends BaseEvent {

    public static final String IMAGE_UPDATED = "imageUpdated";
    
    private String mImageId;
    private Drawable mBitmapData;
    private Drawable mRelatedBitmapData;
    private boolean mLoadedFromCache;
    
    public ImagePoolEvent(String imageId, Drawable newBitmapData, Drawable oldBitmapData, boolean loadedFromCache) {
        mImageId = imageId;
        mBitmapData = newBitmapData;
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
    
    public boolean isLoadedFromCache() {
        return mLoadedFromCache;
    }
}
