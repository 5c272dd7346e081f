/*
 * Shrinks each selected image, re-encodes it as JPEG and posts them all in one signed multipart
 * request to the photo upload URL. run() reads and scales the images, then uploadLifestreamPhotos
 * builds the signed query and the body. processResponse turns the reply's data object into a
 * LifestreamPhotoEvent, and onResponseComplete dispatches that event, or a "photoUploadError"
 * event when none was built, unless the task was cancelled.
 */
package com.garrobex.mobile.transactions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.data.AuthToken;
import com.garrobex.mobile.events.LifestreamPhotoEvent;
import com.garrobex.mobile.models.Session;
import com.garrobex.mobile.utils.HttpRequest;
import com.garrobex.mobile.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotosToLifestream extends AsyncTransaction
{
	private Session mSession;

	private List<Uri> mImageUrls;
	private String mCaption;

	/**
	 * Longest-side limit in pixels used to choose the decode sampling factor.
	 */
	public static final int LIFESTREAM_PHOTO_MAX_SIZE = 500;

	private LifestreamPhotoEvent mLifestreamPhotoEvent;
	
	public UploadPhotosToLifestream(List<Uri> images, String caption) {
		mImageUrls = images;
		mCaption = caption;
		mSession = Globals.getSession();
	}

	public StringBuffer run() {
		List<byte[]> images = new ArrayList<byte[]>(mImageUrls.size());
		List<String> fileNames = new ArrayList<String>(mImageUrls.size());
		for (Uri imageUrl : mImageUrls) {
			// The name is taken from the list size before adding, giving uploadedPhoto0.jpg,
			// uploadedPhoto1.jpg and so on.
			fileNames.add("uploadedPhoto" + fileNames.size()+".jpg");
			
			byte[] tempStorage = new byte[16384];

			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = tempStorage;
				// This pass fills only outWidth and outHeight; the stream is opened again below
				// because this decode consumes it.
				options.inJustDecodeBounds = true;
	        	BitmapFactory.decodeStream(Globals.sContext.getContentResolver().openInputStream(imageUrl), null, options);
	        	int width = options.outWidth;
	        	int height = options.outHeight;
	        	int originalSize = (height > width) ? height : width;
	        	options.inJustDecodeBounds = false;
	        	// Integer division of the longest side, e.g. 1200 gives 2 and 1600 gives 3; sides
	        	// of 500 or less are decoded at full size.
	        	if (originalSize > LIFESTREAM_PHOTO_MAX_SIZE) {
	        		options.inSampleSize = originalSize / LIFESTREAM_PHOTO_MAX_SIZE;
	        	}
	        	
	        	Bitmap bm = BitmapFactory.decodeStream(Globals.sContext.getContentResolver().openInputStream(imageUrl), null, options);
	        	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	        	bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
	        	images.add(bytes.toByteArray());		
			}
			catch(Exception e)
        	{
        		// A failing image is logged and skipped; the remaining images are still processed.
        		Log.e("libLifestream", e.getMessage(), e);
        	}							
		}
		return uploadLifestreamPhotos(images, fileNames);
	}

	private StringBuffer uploadLifestreamPhotos(List<byte[]> images, List<String> fileNames) {
		StringBuffer result = null;
		
		ByteArrayOutputStream os = null;
	    try
	    { 
    		StringBuffer paramString = new StringBuffer();
    		AuthToken authToken = mSession.getAuthToken();
	    	// Query fields: auth value, optional caption, device id, JSON format and the adjusted
	    	// timestamp.
	    	paramString.append("a=" + authToken.geta());
	    	if (mCaption != null && mCaption.length() > 0) {
				mCaption = mCaption.replaceAll(" ", "%20");
	    		paramString.append("&caption=" +URLEncoder.encode(mCaption, "UTF-8"));
	    	}
	    	paramString.append("&devId=" + Session.getDevID());
	    	
	    	paramString.append("&f=json");
	    	
	    	paramString.append("&ts=" + authToken.getAdjustedTimeStamp());

	    	String url = Utils.getProperUrl(Session.getBaseLifestreamPhotoUploadUrl()); 

			// Signed with the session key; the result is the query plus a sig_sha256 parameter and
			// becomes the URL's query string.
			String signedRequest = signRequest("POST", url, paramString.toString());

	        os = new ByteArrayOutputStream();

			String lineEnd = "\r\n";
            String boundary = "LifestreamPhotoUpload";
	        
	        // Each part is a CRLF, "--" boundary line, disposition and content-type headers, a
	        // blank line, then the JPEG bytes, pairing images.get(i) with fileNames.get(i).
	        for (int i =0; i < images.size(); i++) {
	        	String separator = "\r\n--" + boundary + lineEnd;		        
		        os.write(separator.getBytes("UTF8"));
		        String contentDisposition = "Content-Disposition: form-data; name=\"lifestream\"; filename=\"" + fileNames.get(i) +"\"" + lineEnd;		        
		        os.write(contentDisposition.getBytes("UTF8"));
		        String contentType = "Content-Type: image/jpeg" + lineEnd + lineEnd;
		        os.write(contentType.getBytes("UTF8"));
		        os.write(images.get(i));
	        }		        
	        // The closing boundary ends with "--" to mark the last part.
	        String end =  "\r\n--" + boundary + "--" + lineEnd;
	        os.write(end.getBytes("UTF8"));
	        byte[] data = os.toByteArray();
	        String requestContentType = "multipart/form-data; boundary=" + boundary;
	        // Any exception while building or sending is logged, and the method then returns null.
	        result = HttpRequest.sendPostRequest(url + "?" + signedRequest, data, requestContentType);
	    }
	    catch(Exception e)
	    {
	    	Log.e("libLifestream", e.getMessage(), e);
	    }
	    finally{
	    	try {
	    		if (os != null)
	    			os.close();
	    	}
	    	catch(Exception e){
	    		// Intentionally blank
	    	}
	    }
		return result;
	}
	
	public void processResponse(StringBuffer result) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(result);
		
		// The event is built only when the reply has a data object; it is built before
		// throwOnError, so the status check does not undo it.
		if (mResponseObject.has(DATA)) {
			JSONObject data = mResponseObject.getJSONObject(DATA);
			if (data != null) {
				mLifestreamPhotoEvent = new LifestreamPhotoEvent(data);
			}			
		}

		throwOnError();
	}

	
	public void onResponseComplete(boolean isCancelled) {
		super.onResponseComplete(isCancelled);
		if (!isCancelled) {			
			// Reaching here without an event yields a generic "photoUploadError" event, so
			// listeners get an event on every uncancelled completion.
			if (mLifestreamPhotoEvent == null) {
				mLifestreamPhotoEvent = new LifestreamPhotoEvent("photoUploadError");
			}
			mEventManager.dispatchEvent(mLifestreamPhotoEvent);
		}
	}
}
