/*
 * Background service that writes a bitmap held by the global context to external storage as an
 * image file, reporting the outcome with short toasts. onHandleIntent runs only when the intent's
 * "isBitmap" extra is true and a bitmap is present. saveToSDCard checks the storage state and
 * either writes the file through createImageFromByteArray or posts a warning. Toasts are posted
 * through a Handler made at construction, so they run on that thread's looper rather than on the
 * worker thread that handles the intent.
 */
package com.garrobex.mobile.aim.transactions.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the notification image to the SD Card.
 */
public class FetchImageForNotification extends IntentService {

	/**
	 * Shared by createImageFromByteArray and its finally block, which flushes and closes it.
	 */
	FileOutputStream fileOutputStream = null;
	private static final String AIM_DIRECTORY = "AIM/";
	
	/**
	 * Created in the constructor, so it binds to the looper of the thread that builds the service.
	 */
	Handler mHandler = new Handler();
	
	public FetchImageForNotification() {
		super(FetchImageForNotification.class.getName());
	}

	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Defaults to false, so an intent without the extra does nothing.
		boolean isBitmapAvailable = intent.getBooleanExtra("isBitmap", false);
		if(isBitmapAvailable && Globals.sContext.getBitmapToNotification() != null) {
			String strFileName = intent.getStringExtra("fileName");
			// The bitmap is read again from the global context at this point, not passed in the
			// intent, and the "fileName" extra supplies the base name.
			saveToSDCard(Globals.sContext.getBitmapToNotification(), strFileName);
		}
	}
	
	/**
	 * Class to support the Toast display.
	 *
	 */
	public class DisplayToast implements Runnable{
		/**
		 * DisplayToast holds text posted to the handler so the Toast is shown on the handler's
		 * thread.
		 */
		String mText;
	 
		public DisplayToast(String text){
			mText = text;
		}
	 
		public void run(){
			Toast.makeText(Globals.sContext, mText, Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Saving Image to SD Card.
     */
	private void saveToSDCard(Bitmap bitmap, String fileName) {
		String state = Environment.getExternalStorageState();
		// Only the mounted state allows writing; read-only and every other state produce a toast
		// and no file.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if(Globals.tracing())
				Log.d("aim", "SD Card is available for read and write");	
			createImageFromByteArray(bitmap, fileName);
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			if(Globals.tracing())
				Log.d("aim", "SD Card is only available for read");
			mHandler.post(new DisplayToast("SD Card is only available for read access"));
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know is we can neither read nor write
			boolean mExternalStorageAvailable = false;
			boolean mExternalStorageWriteable = false;
			if(Globals.tracing())
				Log.d("aim", Globals.sContext.getString(R.string.please_insert_sd_card)+" "+mExternalStorageAvailable + mExternalStorageWriteable );
			
			mHandler.post(new DisplayToast(Globals.sContext.getString(R.string.please_insert_sd_card)));
		}
	}

	public void createImageFromByteArray(Bitmap bitmap, String fileName) {	

		try {
			// The target is the "AIM" folder under external storage, created with any missing
			// parents on first use.
			File sdImageMainDirectory = new File(Environment.getExternalStorageDirectory(), AIM_DIRECTORY);
			if (!sdImageMainDirectory.exists()) {
				sdImageMainDirectory.mkdirs();
			}
			// The file name "photo" gives <external storage>/AIM/photo.jpg.
			File outputFile = new File(String.format(sdImageMainDirectory
					+ "/%s.jpg", fileName));
			// An existing file is never overwritten; the user just sees "Image already exists".
			if(!outputFile.exists()) {
				fileOutputStream = new FileOutputStream(outputFile);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				        // The bitmap is compressed into memory first, and the whole byte array is
				        // written in one call.
				        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				fileOutputStream.write(byteArray);
				mHandler.post(new DisplayToast("Saved successfuly in " + sdImageMainDirectory.toString() + " directory"));
			} else {
				mHandler.post(new DisplayToast("Image already exists"));
			}	
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			// Failures while flushing or closing are only printed, so the method never throws to
			// its caller.
			try {
				fileOutputStream.flush();
				fileOutputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

}
