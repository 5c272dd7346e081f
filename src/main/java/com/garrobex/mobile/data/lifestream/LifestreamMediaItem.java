/*
 * Holds one media attachment read from JSON: type, asset id, thumbnail URL and pixel size, target
 * URL, title, description and embeddable HTML. Every field is read with optString or optInt, so a
 * missing key yields an empty string or 0 and construction never fails on a sparse object. There
 * are no setters, so the values stay as parsed.
 */
package com.garrobex.mobile.data.lifestream;

import org.json.JSONException;
import org.json.JSONObject;

public class LifestreamMediaItem {

    private String mMediaType;
    private String mAssetId;
    private String mThumbnail;
    private int mThumbnailWidth;
    private int mThumbnailHeight;
    private String mUrl;
    private String mTitle;
    private String mDescription;
    private String mEmbedHTML;

    public LifestreamMediaItem(JSONObject mediaData) throws JSONException {

        mMediaType = mediaData.optString("mediaType");
        mAssetId = mediaData.optString("assetId");
        mThumbnail = mediaData.optString("thumbnail");
        // A missing or non-numeric width or height reads as 0, so a size of 0 can mean the key was
        // absent.
        mThumbnailWidth = mediaData.optInt("thumbnailWidth");
        mThumbnailHeight = mediaData.optInt("thumbnailHeight");
        mUrl = mediaData.optString("url");
        mTitle = mediaData.optString("title");
        mDescription = mediaData.optString("description");
        mEmbedHTML = mediaData.optString("embedHTML");

    }

    public String getMediaType() {
        return mMediaType;
    }

    public String getAssetId() {
        return mAssetId;
    }

    public String getThumbnail() {
        return mThumbnail;
    }

    public int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public int getThumbnailHeight() {
        return mThumbnailHeight;
    }

    public String getUrl() {
        return mUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getEmbedHTML() {
        return mEmbedHTML;
    }

}
