/*
 * Prepares photos and stores them with a POST to fss/store. run reads each content URI twice: once
 * for its size, then to decode at a reduced sample size. It then fixes rotation, re-encodes as
 * JPEG and collects the bytes, and uploadFSSPhotos posts the first collected image as image/jpeg.
 * processResponse keeps the reply's data object, and onResponseComplete picks exactly one listener
 * callback.
 */
package com.garrobex.mobile.aim.transactions;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.aim.utils.AIMUtils;
import com.garrobex.mobile.core.http.HttpHeaders;
import com.garrobex.mobile.core.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadPhotosToFSS extends AsyncTransaction
{

    public interface UploadPhotosCompleteListener
    {
        public void onComplete(JSONObject photos);
        public void onCancel();
        public void onError();
    }

    private List<Uri> mImageUrls;
    
    /**
     * The reply's data object handed to onComplete; stays null when the reply has none.
     */
    private JSONObject mDataObject;
    /**
     * Bound on the longest side after sampling. A 4000x3000 photo gets inSampleSize 4 (4000/2 is
     * still 2000, 4000/4 is 1000) and decodes at about 1000x750.
     */
    public static final int PHOTO_MAX_DIM = 1200;
    
    private UploadPhotosCompleteListener mListener;

    public UploadPhotosToFSS(List<Uri> imageUrls, UploadPhotosCompleteListener listener)
    {
        mImageUrls = imageUrls;
        mSession = Globals.getSession();
        
        mListener = listener;
    }

    @Override
    public String run()
    {
        List<byte[]> imageBytesList = new ArrayList<byte[]>(mImageUrls.size());
        List<String> filenames = new ArrayList<String>(mImageUrls.size());
        
        for (Uri imageUrl : mImageUrls)
        {
            // Numbered from filenames.size() before the add, giving uploadedPhoto0.jpg,
            // uploadedPhoto1.jpg and so on. A name is added even for an image that later fails, so
            // the two lists can differ in length.
            filenames.add("uploadedPhoto" + filenames.size() + ".jpg");
 
            // 16 KB scratch buffer lent to the decoder through inTempStorage; the variable is
            // later reused for the JPEG bytes.
            byte[] imagedata = new byte[16 * 1024];
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inTempStorage = imagedata;
                
                /** First decode with inJustDecodeBounds=true to check dimensions */
                options.inJustDecodeBounds = true;
                // The bounds pass consumes its stream, so a second stream is opened below for the
                // real decode.
                InputStream boundsStream = Globals.sContext.getContentResolver().openInputStream(imageUrl);
                try
                {
                    BitmapFactory.decodeStream(boundsStream, null, options);
                }
                finally
                {
                    if (boundsStream != null)
                        boundsStream.close();
                }

                /** Calculate inSampleSize */
                options.inJustDecodeBounds = false;
                options.inSampleSize = 1;


                // The loop doubles inSampleSize until the longest side divided by it is at most
                // 1200.
                int imageMaxDim = Math.max(options.outWidth,  options.outHeight );
                
                while (imageMaxDim / options.inSampleSize > PHOTO_MAX_DIM)
                {
                    options.inSampleSize *= 2;
                }
                
                Bitmap bm;
                InputStream imageStream = Globals.sContext.getContentResolver().openInputStream(imageUrl);
                try
                {
                    bm = BitmapFactory.decodeStream(imageStream, null, options);
                }
                finally
                {
                    if (imageStream != null)
                        imageStream.close();
                }
                
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();

                bm = AIMUtils.getFixedRotatedBitmap(imageUrl, bm, Globals.sContext);
                // Quality 90 JPEG, matching the image/jpeg header sent on upload.
                bm.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

                imagedata = bytes.toByteArray();                
                imageBytesList.add(imagedata);
            }
            catch (Exception ex)
            {
                // A failure for one image is logged and that image skipped, and the loop goes on
                // with the next URI.
                Logger.e("aim", ex.getMessage(), ex);
            }
        }

        String fssUploadResponse = uploadFSSPhotos(imageBytesList, filenames);

        return fssUploadResponse;

    }

    /**
     * Only images.get(0) becomes the request body. An empty list throws IndexOutOfBoundsException,
     * which, like any failure here, is logged and leads to a null return.
     */
    private String uploadFSSPhotos(List<byte[]> images, List<String> fileNames)
    {
        ByteArrayOutputStream outstream = null;
        String response = null;
        try
        {
            StringBuffer paramString = new StringBuffer();
            paramString.append("aimsid=" + Uri.encode(mSession.getSessionId()));
            paramString.append("&f=json");
            paramString.append("&k="+Session.getDevID());
            paramString.append("&service=AIMImages");

            // With a base_url setting the store is on that server, port included (getProperUrl drops ports).
            String completeApiUrl = Session.getBaseUrl() != null ? Session.getBaseUrl() + "fss/store"
                    : AIMUtils.getProperUrl("https://api.chatservice.example/fss/store");
            
            outstream = new ByteArrayOutputStream();
            
            outstream.write(images.get(0));
            byte[] lastImageData = outstream.toByteArray();
            
			String lastImageType = "image/jpeg";
			HttpHeaders fssHeaders = new HttpHeaders();
			fssHeaders.addHeader("content-type", lastImageType);
			
			response = executePostRequest(completeApiUrl + "?" + paramString.toString(), fssHeaders, lastImageData);
        }
        catch(Exception ex)
        {
            Log.e("aim", ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if (outstream != null)
                    outstream.close();
            }
            catch (Exception ex) { }
        }
        
        return response;
    }

    @Override
    public void processResponse(String string) throws IllegalStateException, IOException,
            NoSuchAlgorithmException, JSONException
    {
        // No throwOnError here; onResponseComplete checks the status instead.
        super.processResponse(string);

        if (mResponseObject != null && mResponseObject.has(DATA))
        {
            mDataObject = mResponseObject.getJSONObject(DATA);

            if (mDataObject != null)
            {
            }
        }
    }

    @Override
    public void onResponseComplete(boolean isCancelled)
    {
        super.onResponseComplete(isCancelled);

        // Cancel takes priority. Success needs no stored error and status 200, and a 200 reply
        // without a data object still calls onComplete with null. Every other case, including an
        // empty body that left the status at 0, calls onError.
        if (isCancelled)
        {
            if (mListener != null)
            	mListener.onCancel();
        }
        else if (mError == null && mStatusCode == Transaction.SUCCESS)
        {
            if (mListener != null)
            	mListener.onComplete(mDataObject);
        }
        else
        {
            if (mListener != null)
            	mListener.onError();
        }
    }
    
}
