/*
 * Carries photo upload state: progress byte counters, a caption and, for an upload result, the
 * media ids read from the response's pictures array.
 */
package com.garrobex.mobile.events;

import com.garrobex.mobile.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifestreamPhotoEvent extends BaseEvent
{
	public static final String PHOTOS_UPLOADING = "photosUploading";
	public static final String PHOTOS_UPLOAD_PROGRESS = "photosUploadProgress";
	public static final String PHOTOS_UPLOAD_ERROR = "photoUploadError";
	public static final String PHOTOS_UPLOAD_RESULT = "photosUploadResult";

	public static final String PICTURES = "pictures";
	public static final String ID = "id";

	/**
	 * Public counters that stay 0 unless a caller assigns them.
	 */
	public int bytesTransferred=0;
	public int bytesTotal=0;

	public String caption;

	public ArrayList<String> mediaIds = new ArrayList<String>();

	public LifestreamPhotoEvent(String type)
	{
		super(type);
	}

	/**
	 * Always typed PHOTOS_UPLOAD_RESULT, and dataObject must not be null.
	 */
	public LifestreamPhotoEvent(JSONObject dataObject)
	{
		super (PHOTOS_UPLOAD_RESULT);
		JSONArray medias = dataObject.optJSONArray(PICTURES);
		if (medias != null) {
			for (int x=0; x<medias.length(); x++) {
				// Entries whose id is missing or empty are skipped, so mediaIds can be shorter
				// than the pictures array.
				String id = medias.optJSONObject(x).optString(ID);
				if (!StringUtils.isNullOrEmpty(id)) {
					mediaIds.add(id);
				}
			}
		}
	}
	
	
}
