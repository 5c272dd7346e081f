/*
 * Downscales and JPEG-encodes a list of images from content URIs, then posts them all as one
 * signed multipart request to the Lifestream photo upload URL. run reads each URI twice, first for
 * its size and then to decode it. It collects the encoded bytes and generated filenames and passes
 * both lists to uploadLifestreamPhotos. Once the base transaction has the reply, processResponse
 * keeps the "data" object, and onResponseComplete dispatches an event and calls at most one
 * listener method.
 */
package com.garrobex.mobile.aim.transactions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.data.AuthToken;
import com.garrobex.mobile.aim.events.LifestreamPhotoEvent;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.http.HttpHeaders;
import com.garrobex.mobile.core.logging.Logger;
import com.garrobex.mobile.core.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotosToLifestream extends AsyncTransaction
{
	/**
	 * Target for the longer image side in pixels. It only chooses the sample size, so the decoded
	 * bitmap can still be larger than this.
	 */
	public static final int LIFESTREAM_PHOTO_MAX_SIZE = 500;
	
	private JSONObject 								mDataObject;
	private LifestreamPhotoEvent 					mLifestreamPhotoEvent;
	private List<Uri>								mImageUrls;
	private String 									mCaption;
	private Session	 								mSession;
	private String									mAlbumName;
	/**
	 * Optional callback; every listener call below is guarded by a null check.
	 */
	private UploadPhotosCompleteListener			mListener;
	
	public interface UploadPhotosCompleteListener
	{
		public void onComplete(JSONObject data);
		public void onError();
		public void onCancel();
	}
	
	/**
	 * The auth token is later read from the session captured here, while the signing key is read
	 * from Globals at upload time.
	 */
	public UploadPhotosToLifestream(List<Uri> imageUrls, String caption, String albumName, UploadPhotosCompleteListener listener)
	{
		mImageUrls = imageUrls;
		mCaption = caption;
		mSession = Globals.getSession();
		mAlbumName = albumName;
		mListener = listener;
	}

	@Override
	public String run()
	{
		List<byte[]> imageBytesList = new ArrayList<byte[]>(mImageUrls.size());
		List<String> filenames = new ArrayList<String>(mImageUrls.size());
		for (Uri imageUrl : mImageUrls)
		{
			// Names are numbered by list position, so the first is uploadedPhoto0.jpg and the
			// second is uploadedPhoto1.jpg.
			String filename = "uploadedPhoto" + filenames.size() + ".jpg";
			
			filenames.add(filename);
			byte[] tempStorage = new byte[16384];
			
			try
			{
				BitmapFactory.Options bfo = new BitmapFactory.Options();
				bfo.inTempStorage = tempStorage;
				// The first pass only fills outWidth and outHeight without allocating pixels, and
				// that stream is then closed.
				bfo.inJustDecodeBounds = true;					
				InputStream boundsStream = Globals.sContext.getContentResolver().openInputStream(imageUrl);
				BitmapFactory.decodeStream(boundsStream,null,bfo);
				boundsStream.close();
				int width_tmp = bfo.outWidth;
				int height_tmp = bfo.outHeight;
				
				int scale = 0;
				int size = Math.max(height_tmp, width_tmp);
				bfo.inJustDecodeBounds = false;
				
				if (size > LIFESTREAM_PHOTO_MAX_SIZE)
				{					
					// Integer division picks the sample size. A 1600x1200 image gives 1600/500 =
					// 3, which the decoder rounds down to the power of two 2, decoding at 800x600.
					// Images of 500 pixels or less on both sides are decoded at full size.
					scale = size/LIFESTREAM_PHOTO_MAX_SIZE;
					bfo.inSampleSize = scale;
				}

				// Decode bitmap with inSampleSize set
				InputStream decodeStream = Globals.sContext.getContentResolver().openInputStream(imageUrl);
				Bitmap bitmap = BitmapFactory.decodeStream(decodeStream, null, bfo);
				decodeStream.close();

				// Create a byte[] to use for photo upload
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// Every image is re-encoded as JPEG at quality 90, whatever its source format.
				bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
				imageBytesList.add(stream.toByteArray());
			}
			catch (Exception e)
			{
				// An image that fails is logged and left out of the byte list, and the loop goes
				// on with the next URI.
				Logger.e("aim", e.getMessage(), e);
			}
		}

		return uploadLifestreamPhotos(imageBytesList, filenames);
	}
	
	private String uploadLifestreamPhotos(List<byte[]> images, List<String> fileNames)
	{
		String result = null;
		
		ByteArrayOutputStream baos = null;

		try
		{
			// The parameters are assembled as one string and passed to signRequest, whose return
			// value becomes the query string appended to the upload URL.
			StringBuffer paramData = new StringBuffer();
			AuthToken authToken = mSession.getAuthToken();
			
			paramData.append("a=" + authToken.geta());

			if (!StringUtil.isNullOrEmpty(mAlbumName))
			{
				paramData.append("&album=");
				paramData.append(URLEncoder.encode(mAlbumName, "UTF-8"));
			}

			if ((mCaption != null) && (mCaption.length() > 0))
			{
				mCaption = mCaption.replaceAll(" ", "%20");
				paramData.append("&caption=" + URLEncoder.encode(mCaption, "UTF-8")); 	
			}
			
			paramData.append("&devId=" + Session.getDevID());
			paramData.append("&f=json");

			paramData.append("&ts=" + authToken.getAdjustedTimeStamp());

			String fullLifestreamUrl = AIMUtils.getProperUrl(Session.getBaseLifestreamPhotoUploadUrl());
			String queryString = signRequest("POST", 
					fullLifestreamUrl, 
					paramData.toString(), 
					Globals.getSession().getSessionKey());
			
			baos = new ByteArrayOutputStream();

			String boundary = "LifestreamPhotoUpload";
			
			// Each image becomes one part named lifestream. The part starts with a CRLF and
			// boundary line plus its own headers, and its body is the raw JPEG bytes.
			for (int i = 0; i < images.size(); i++)
			{
				String sb1 = "\r\n--" + boundary + "\r\n";
				baos.write(sb1.getBytes("UTF8"));
				
				String sb2 = "Content-Disposition: form-data; name=\"lifestream\"; filename=\"" + fileNames.get(i) + "\"\r\n";
				baos.write(sb2.getBytes("UTF8"));
	
				String sb3 = "Content-Type: image/jpeg\r\n\r\n";
				baos.write(sb3.getBytes("UTF8"));
				
				baos.write(images.get(i));
			}
			
			// The closing boundary ends with two extra dashes, which marks the end of the
			// multipart body.
			String sb4 = "\r\n--" + boundary + "--\r\n";
			baos.write(sb4.getBytes("UTF8"));

			byte[] multipartBytes = baos.toByteArray();			
			String contentTypeHeader = "multipart/form-data; boundary=" + boundary;
			
			HttpHeaders requestHeaders = new HttpHeaders();
			requestHeaders.addHeader("content-type", contentTypeHeader);
			
			// Any exception while building or sending leaves result null, and that null is what
			// the caller receives.
			result = executePostRequest(fullLifestreamUrl + "?" + queryString, requestHeaders, multipartBytes);
		}
		catch (Exception e)
		{
			Log.e("aim", e.getMessage(), e);
		}
		finally
		{
			if (baos != null)
			{
				try
				{
					baos.close();
				}
				catch (Exception e)
				{
				}
			}
		}

		return result;
	}
	
	@Override
	public void processResponse(String response) throws IllegalStateException, IOException, NoSuchAlgorithmException, JSONException 
	{
		super.processResponse(response);

		// mDataObject and the event both stay null when the reply has no data object.
		if (mResponseObject != null && mResponseObject.has("data"))
		{		
			mDataObject = mResponseObject.getJSONObject("data");
			if (mDataObject != null)
			{
				mLifestreamPhotoEvent = new LifestreamPhotoEvent(mDataObject);
			}
		}
	}
	
	@Override
	public void onResponseComplete(boolean cancelled)
	{
		super.onResponseComplete(cancelled);

		if (cancelled)
		{
			if (mListener != null)
			{
				mListener.onCancel();
			}
			
			return;
		}
		
		// A reply counts as success only when no error was recorded and the HTTP status is 200.
		if ((mError == null) && (mStatusCode == 200))
		{
			// Something in upload has failed
			if (mLifestreamPhotoEvent  == null)
			{
				// The fallback event is still dispatched and onComplete still runs, with
				// mDataObject possibly null.
				mLifestreamPhotoEvent = new LifestreamPhotoEvent("photoUploadError");
			}
			
			mEventManager.dispatchEvent(mLifestreamPhotoEvent);
			if (mListener != null)
			{
				mListener.onComplete(mDataObject);
			}
		}
		else
		{
			// A recorded error or any other status goes to onError.
			if (mListener != null)
			{
				mListener.onError();
			}
		}
	}
}
