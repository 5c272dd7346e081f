package com.garrobex.mobile.aim.data.lifestream.types;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing the mediaItems tag for a lifestream activity 
 * 
 */
public class LifestreamMediaItem {

	/**
	 * Medium type
	 */
	private String mType;
	
	/**
	 * Entry URL - if this exist it should be opened if user clicks on the
	 * thumbnail
	 */
	private String mEntryURL;
	
	/**
	 * Thumbnail height
	 */
	private int mThumbnailHeight;
	
	/**
	 * Thumb nail width
	 */
	private int mThumbnailWidth;
	
	/**
	 * URL of the thumbnail image
	 */
	private String mThumbnailURL;
	
	/**
	 * URL pointing to the big image if exist
	 */
	private String mBigImage;
	
	/**
	 * Constructs a LifestreamMediaItem object
	 * @param jsonObject JSONObject containing the media item information
	 */
	public LifestreamMediaItem(JSONObject jsonObject) throws JSONException  {
		// Every key is optional. Missing strings become "", not null, and missing width or height
		// become 0. So callers should test the entry URL and big image for emptiness. None of
		// these opt calls throws, despite the declared JSONException.
		mThumbnailURL = jsonObject.optString("thumbnail");
		mThumbnailWidth = jsonObject.optInt("thumbnailWidth");
		mThumbnailHeight = jsonObject.optInt("thumbnailHeight");
		mType = jsonObject.optString("type");
		// The JSON key is "url". It is stored as the entry URL opened when the thumbnail is
		// clicked.
		mEntryURL = jsonObject.optString("url");
		mBigImage = jsonObject.optString("bigImage");
	}
	
	/**
	 * getThumbnailURL
	 * @return mThumbnailURL URL of the thumbnail image
	 */
	public String getThumbnailURL() {
		return mThumbnailURL;
	}
	
	/**
	 * getThumbnailWidth
	 * @return mThumbnailWidth Thumbnail width
	 */
	public int getThumbnailWidth() {
		return mThumbnailWidth;
	}
	/**
	 * getThumbnailHeight 
	 * @return mThumbnailHeight Thumbnail height
	 */
	public int getThumbnailHeight() {
		return mThumbnailHeight;
	}
	/**
	 * getType
	 * @return mType Medium type
	 */
	public String getType() {
		return mType;
	}
	/**
	 * getEntryURL
	 * @return mEntryURL Entry URL - if this exist it should be opened if user clicks on the
	 * thumbnail
	 */
	public String getEntryURL() {
		return mEntryURL;
	}
	/**
	 * getBigImage
	 * @return mBigImage URL pointing to the big image if exist
	 */
	public String getBigImage() {
		return mBigImage;
	}
	
	
	
	
}
