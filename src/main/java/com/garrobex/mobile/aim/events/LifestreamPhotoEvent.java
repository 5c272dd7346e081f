/*
 * Reports photo upload progress and results. The JSON constructor pulls uploaded media ids out of
 * a "pictures" array into mediaIds. The progress counts and caption are public fields that the
 * sender writes directly.
 */
package com.garrobex.mobile.aim.events;

import com.garrobex.mobile.core.util.StringUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LifestreamPhotoEvent extends BaseEvent {

	public static final String PHOTOS_UPLOAD_RESULT = "photosUploadResult";
	public static final String PHOTOS_UPLOADING = "photosUploading";
	public static final String PHOTOS_UPLOAD_PROGRESS = "photosUploadProgress";
	public static final String PHOTOS_UPLOAD_ERROR = "photoUploadError";
	public static final String PICTURES = "pictures";
	public static final String ID = "id";
	/**
	 * Starts empty, so it is non-null even when the reply has no pictures.
	 */
	public ArrayList<String> mediaIds = new ArrayList<String>();
	public int bytesTransferred;
	public int bytesTotal;
	public String caption;

	public LifestreamPhotoEvent(String eventType) {
		super(eventType);
	}

	/**
	 * Keeps an entry's "id" only when StringUtil.isNullOrEmpty returns false for it, so
	 * [{"id":"a"},{}] leaves mediaIds as ["a"]. Each array entry must be a JSON object, because
	 * optJSONObject returns null otherwise.
	 */
	public LifestreamPhotoEvent(JSONObject result) {
		super(PHOTOS_UPLOAD_RESULT);
		JSONArray medias = result.optJSONArray(PICTURES);
		if (medias != null) {
			for (int x = 0; x < medias.length(); x++) {
				String id = medias.optJSONObject(x).optString(ID);
				if (!StringUtil.isNullOrEmpty(id)) {
					mediaIds.add(id);
				}
			}
		}
	}

}
