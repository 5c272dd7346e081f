/*
 * Shows one conversation photo full screen and lets the user save it to external storage. onCreate
 * reads the photo URL and source type from the intent extras. GIFs are sent to a WebView as inline
 * HTML, and other images go through Picasso, with large local images scaled down to the screen
 * first. The save menu item asks for confirmation, checks the storage state and starts
 * DownloadTask. That task copies a local file or an HTTP download into the AIM directory and
 * registers it with MediaStore. The progress dialog built in onCreate is shared with DownloadTask,
 * and its cancel handler stops that task.
 */
package com.garrobex.mobile.aim.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.MetricsActionBarActivity;
import com.garrobex.mobile.aim.R;
import com.garrobex.mobile.aim.models.Session;
import com.garrobex.mobile.core.util.StringUtil;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.FileNameMap;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class ConversationSinglePhotoDisplayActivity extends MetricsActionBarActivity
{
	/**
	 * Subdirectory of the external storage root that receives saved photos; doInBackground creates
	 * it when it does not exist yet.
	 */
	private static final String AIM_DIRECTORY = "AIM/";	
    private String mPhotoUrl;
    private Session mSession;
    private TextView mErrorLoadingTextView;
    /**
     * Set from the URL suffix in onCreate; it picks WebView or ImageView and decides whether
     * onPrepareOptionsMenu shows the save menu.
     */
    private boolean isGif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	ActionBar ab = getSupportActionBar();
    	ab.setDisplayHomeAsUpEnabled(true);
    	ab.setDisplayShowTitleEnabled(false);
    	
    	// The session may be null; only the notification reset below depends on it.
    	mSession = Globals.getSession();
    	
        setContentView(com.garrobex.mobile.aim.R.layout.conversation_photo_gallery);
        Intent intent = getIntent();
        
        if(intent != null)
        {
            if(intent.getExtras() != null)
            {
                  // Every later step, including building the progress dialog, runs only when this
                  // extra is non-empty.
                  mPhotoUrl = intent.getExtras().getString("com.garrobex.mobile.aim.ui.photoUrlStrs");
                  if (mSession != null)
                  {
                      final int intNotificationID = intent.getExtras().getInt("notificationId");
                      // Bundle.getInt returns 0 for an absent key, so only launches that carry a
                      // non-zero notification id clear pending notifications.
                      if (intNotificationID != 0)
                      {
                          mSession.getNotificationManager().resetNotifications();
                      }
                  }

                  if(!StringUtil.isNullOrEmpty(mPhotoUrl))
                  {
                      final ImageView imageView = (ImageView) findViewById(com.garrobex.mobile.aim.R.id.conversation_image);
                      final WebView webView = (WebView) findViewById(com.garrobex.mobile.aim.R.id.webview_image);
                      mErrorLoadingTextView = (TextView) findViewById(com.garrobex.mobile.aim.R.id.load_error_textview);
                      // The suffix test ignores case, so a URL ending in ".GIF" also takes the
                      // WebView path.
                      isGif = mPhotoUrl.toLowerCase().endsWith(".gif");
                      // Exactly one of the two views is visible from here on; the ImageView may
                      // still be hidden later by a Picasso error.
                      imageView.setVisibility(isGif ? View.GONE : View.VISIBLE);
                      webView.setVisibility(!isGif ? View.GONE : View.VISIBLE);
                      boolean remoteFile;

                      // A missing PHOTO_SOURCE extra reads as 0, so any value other than
                      // REMOTE_IMAGE_KEY_TYPE is handled as a local image.
                      if(intent.getExtras().getInt(ConversationView.PHOTO_SOURCE) == ConversationView.REMOTE_IMAGE_KEY_TYPE)
                      {
                          remoteFile = true; /* remote */
                      }
                      else 
                      {
                    	  remoteFile = false; /* local */
                      }

                      if (Globals.tracing()) Log.d("aim", "ConversationSinglePhotoDisplayActivity() " + (remoteFile ? "REMOTE" : "LOCAL") + " IMAGE\n" + mPhotoUrl);

                      Display display = getWindowManager().getDefaultDisplay();
                      DisplayMetrics outMetrics =  new DisplayMetrics ();
                      display.getMetrics(outMetrics);
                      float density  = getResources().getDisplayMetrics().density;
                      // Screen height converted from pixels to density-independent units, minus
                      // 100; for example, 1920 px at density 3.0 gives 640 - 100 = 540. The value
                      // is used as the CSS image height in the GIF pages.
                      float height = outMetrics.heightPixels / density - 100;

                      if (remoteFile)
                      {
                          if (isGif)
                          {
                              // The URL is HTML-escaped so that quotes or ampersands in it cannot
                              // break out of the src attribute of the generated page.
                              String style = "<style>img{display: inline;height: " + height + ";width: 100%;}</style>";
                              String html = "<html><body style='margin: 0; padding: 0'><center><img src=\""+ TextUtils.htmlEncode(mPhotoUrl) + "\"></img></center></body></html>";
                              webView.loadDataWithBaseURL("", style + html, "text/html", "utf-8", "");
                          }
                          else
                          {
                              // Do Picasso load
                              loadPicasso(mPhotoUrl, imageView);
                          }
                      }
                      else
                      {
                          if (isGif)
                          {
                              String style = "<style>img{display: inline;height: " + height + ";width: 100%;}</style>";
                              String html = "<html><body style='margin: 0; padding: 0'></center><img src=\""+ TextUtils.htmlEncode(mPhotoUrl) + "\"></img></center></body></html>";
                              webView.loadDataWithBaseURL("", style + html, "text/html", "utf-8", "");
                          }
                          else
                          {
                              // Do Picasso load
                              loadPicassoLocal(mPhotoUrl, imageView);
                          }
                      }

                      // The dialog is only configured here. DownloadTask shows and dismisses it,
                      // and onProgressUpdate switches it from indeterminate to a 0 to 100 bar once
                      // a length is known.
                      mProgressDialog = new ProgressDialog(this);
                      mProgressDialog.setMessage(getString(com.garrobex.mobile.aim.R.string.saving_photo));
                      mProgressDialog.setIndeterminate(true);
                      mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                      mProgressDialog.setCancelable(true);
                      mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              // cancel(true) may interrupt the worker thread; saveImage also
                              // checks isCancelled after each chunk and stops copying.
                              if (downloadTask != null) downloadTask.cancel(true);
                          }
                      });
                  }
            }

        }
    }

    /**
     * Loads the image at its natural size through Picasso with a placeholder. On error it hides
     * the ImageView and shows the error text instead, so mErrorLoadingTextView must already be
     * assigned, which onCreate does before any load starts.
     */
    private void loadPicasso(final String fPhotoUrl, final ImageView imageView)
    {
        Uri uri = Uri.parse(fPhotoUrl);

        if (uri != null)
        {
            Picasso.with(this).load(uri)
                    .placeholder(com.garrobex.mobile.aim.R.drawable.photo_placeholder)
                    .into(imageView, new com.squareup.picasso.Callback() 
                    {
                        @Override
                        public void onSuccess() {
                            if (Globals.tracing()) Log.d("aim", "Picasso#onSuccess()");
                        }

                        @Override
                        public void onError() {
                            Log.e("aim", "Picasso#onError() " + fPhotoUrl);
                            imageView.setVisibility(View.GONE);
                            mErrorLoadingTextView.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * Reads only the dimensions of a local image first. If the image is larger than the screen
     * minus a margin, it asks Picasso for a resized copy that fits; otherwise it hands off to
     * loadPicasso unchanged.
     */
    @SuppressLint("NewApi")
    private void loadPicassoLocal(final String fPhotoUrl, final ImageView imageView)
    {
        Uri uri = Uri.parse(fPhotoUrl);

        if (uri != null)
        {
            try
            {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // With inJustDecodeBounds, decodeStream fills outWidth and outHeight without
                // allocating pixel memory.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(Globals.sContext.getContentResolver().openInputStream(uri), null, options);
                int w = options.outWidth;
                int h = options.outHeight;
                boolean resizeImage = false;

                // Display.getSize needs API 13, so on older devices resizeImage stays false and
                // the image loads at full size.
                if (Build.VERSION.SDK_INT >= 13)
                {
                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    float displayW = size.x - 20;
                    float displayH = size.y - 50;
                    // Example: a 1080x1920 screen gives 1060x1870. A 3000x2000 photo then has
                    // scale min(0.353, 0.935) = 0.353 and is resized to 1060x706.
                    float scale = Math.min(displayW / w, displayH / h);

                    // A scale of 1 or more means the image already fits, so small images are never
                    // enlarged.
                    if (scale < 1)
                    {
                        resizeImage = true;
                        w = (int)(w * scale);
                        h = (int)(h * scale);
                    }
                } // End of if SDK_INT >= 13

                if (resizeImage)
                {
                    Picasso.with(this).load(uri)
                            .placeholder(com.garrobex.mobile.aim.R.drawable.photo_placeholder)
                            .resize(w, h)
                            .centerInside()
                            .into(imageView, new com.squareup.picasso.Callback()
                            {
                                @Override
                                public void onSuccess() {
                                    if (Globals.tracing()) Log.d("aim", "Picasso#onSuccess()");
                                }

                                @Override
                                public void onError() {
                                    Log.e("aim", "Picasso#onError() " + fPhotoUrl);
                                    imageView.setVisibility(View.GONE);
                                    mErrorLoadingTextView.setVisibility(View.VISIBLE);
                                }
                            });
                }
                else
                {
                    loadPicasso(fPhotoUrl, imageView);
                }
            }
            catch (Exception ex)
            {
                // Failures such as an unreadable URI are only logged; nothing is loaded into the
                // ImageView and the error text stays hidden.
                Log.w("aim", ex.getMessage());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for home and save; any other item returns false without calling the
        // superclass.
        boolean handled = false;
        AlertDialog dlg;
        
    	switch (item.getItemId()) {
	        case android.R.id.home:
	        	handled = true;
	            // Home simply finishes this activity rather than starting a parent activity.
	            finish();
	            break;
            case com.garrobex.mobile.aim.R.id.menu_save_image:
                handled = true;    	
            	// Nothing is saved until the user confirms; the negative button only dismisses the
            	// dialog.
            	AlertDialog.Builder builder = new AlertDialog.Builder(ConversationSinglePhotoDisplayActivity.this)
                        .setTitle(com.garrobex.mobile.aim.R.string.dialog_save_image).setMessage(getString(com.garrobex.mobile.aim.R.string.dialog_save_image_message))
                        .setPositiveButton(com.garrobex.mobile.aim.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            	saveToSDCard();
                            }
                        })
                        .setNegativeButton(com.garrobex.mobile.aim.R.string.no, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                            }
                        });
            	dlg = builder.create();
                Dialogs.showAndStyleAlertDialog(dlg);
            	break;
	    }

    	return handled;
    }

    /**
     * Starts a download only when external storage is mounted read-write. Read-only or any other
     * state only shows a toast, and nothing is saved.
     */
    private void saveToSDCard()
    {

        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
        	if (Globals.tracing()) Log.d("aim", "SD Card is available for read and write");
            // A fresh task is created on every save because an AsyncTask instance runs only once.
            // The field keeps the latest task reachable from the progress dialog's cancel handler.
            downloadTask = new DownloadTask(this);

            // pass this photo url as param
            downloadTask.execute(mPhotoUrl);


        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
        	if (Globals.tracing()) Log.d("aim", "SD Card is only available for read");
            Toast.makeText(this, "SD Card is only available for read access", Toast.LENGTH_LONG).show();
        } else {
            // Something else is wrong; we can neither read nor write
            boolean mExternalStorageAvailable = false;
            boolean mExternalStorageWriteable = false;
            if (Globals.tracing()) Log.d("aim", getString(com.garrobex.mobile.aim.R.string.please_insert_sd_card) + " " + mExternalStorageAvailable + mExternalStorageWriteable);
            Toast.makeText(this, getString(com.garrobex.mobile.aim.R.string.please_insert_sd_card), Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Shared by saveToSDCard, the cancel listener set in onCreate and the task's callbacks; null
     * until the first save.
     */
    DownloadTask downloadTask = null;
    ProgressDialog mProgressDialog;

    /**
     * Copies the image off the UI thread and reports through its String result. Null means saved,
     * "" means the copy failed, and any other text is a message to show. onPreExecute and
     * onPostExecute show and dismiss the activity's progress dialog.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String>
    {

        /**
         * Holds the activity; used for the content resolver and for toasts.
         */
        private Context context;

        public DownloadTask(Context context)
        {
            this.context = context;
        }


        /**
         * Inserts a MediaStore image row pointing at outputFile, then streams bytes into the
         * output stream the resolver returns. The source is the camera file when one is given,
         * otherwise the connection. Returns false on cancel or any exception and true otherwise.
         * Streams are closed and the connection is disconnected in every case.
         */
        protected boolean saveImage(File fileFromCamera, HttpURLConnection connection, File outputFile, String fileName, String contentType, double copyingFileLength) {

        	InputStream input = null;
        	OutputStream outStream = null;
        	boolean isDownloaded = true; 
			try {
				ContentValues values = new ContentValues();
				// DATA carries the absolute target path inside the AIM directory, which is where
				// the new row's file is written.
				values.put(MediaStore.MediaColumns.DATA, outputFile.toString());
				values.put(MediaStore.MediaColumns.TITLE, fileName);
				values.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis());
				values.put(MediaStore.MediaColumns.MIME_TYPE, contentType);
	        	
				Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	        	
				outStream = context.getContentResolver().openOutputStream(uri);
				
				if(fileFromCamera != null)
				{
					input = new FileInputStream(fileFromCamera);
				}
				else if(connection != null)
				{
					input = connection.getInputStream();
				}
	        	
				// download the file
				byte[] data = new byte[4096];
				long total = 0;
				int count;
				// Copies in 4 KB chunks, checking for cancellation after each read.
				while ((count = input.read(data)) != -1) {
				    // allow canceling with back button
			            if (isCancelled())
			            {
			            	input.close();
			            	return false;
			            }
			            total += count;
			            // publishing the progress....
			            if (copyingFileLength > 0) // only if total length is known
			            {
			            	// Percent of the known length; for example, 2048 of 8192 bytes gives
			            	// 25. A length of 0 or less, such as HTTP's -1 for unknown, sends no
			            	// updates and leaves the dialog indeterminate.
			            	publishProgress((int) (total * 100 / copyingFileLength));
			            }
			            outStream.write(data, 0, count);
				}
				outStream.flush();
	        	
			} catch (FileNotFoundException e) {
				isDownloaded = false;
				e.printStackTrace();
			} catch (IOException e) {
				isDownloaded = false;
				e.printStackTrace();
			} catch (ClassCastException e) {
				isDownloaded = false;
				e.printStackTrace();
			} catch (Exception e) {
				isDownloaded = false;
				e.printStackTrace();
			}
			finally {
		        try {
		            if (outStream != null) {
		            	outStream.close();
		            }
		            if (input != null) {
		            	input.close();
		            }
		        	
		        }
		        catch (IOException ignored) {			        	
		        }
	
		        if (connection != null) connection.disconnect();
		    }
			return isDownloaded;
		}

		
        @Override
        protected String doInBackground(String... sUrl) {  	
        	
            File sdImageMainDirectory = new File(android.os.Environment.getExternalStorageDirectory(), AIM_DIRECTORY);
            HttpURLConnection connection = null;
                        
            // make a directory if it does not exist
            if(!sdImageMainDirectory.exists())
            {
                sdImageMainDirectory.mkdirs();
            }
            
            try {
                
            	String retString = null;
                if (sUrl[0] != null && sUrl[0].startsWith("file:///")) {
                	// this is a local file                
                	
                    Uri uri = Uri.parse(sUrl[0]);
                    File fileFromCamera = new File(uri.getPath());
                    
                    int dot = sUrl[0].lastIndexOf('.');
                    if (dot <= sUrl[0].lastIndexOf("/")) dot = sUrl[0].length();
                    String extension = dot < sUrl[0].length() ? sUrl[0].substring(dot + 1) : "";
                    int sep = sUrl[0].lastIndexOf("/");                    
                    String fileName = sUrl[0].substring(sep + 1, dot);

                    
                    File newFilePath = new File(sdImageMainDirectory, fileName + "." + extension); 
                    if(newFilePath.exists())
                    {
                        retString = getString(R.string.file_already_exists);
                        return retString;
                    }
                    // The MIME type is guessed from the name by the JVM's file name map and is
                    // null when the suffix is unknown.
                    FileNameMap fileNameMap = URLConnection.getFileNameMap();
                    String contentType = fileNameMap.getContentTypeFor(sUrl[0]);
                    // A local file has an exact length, so progress is always reported for this
                    // path.
                    double copyingFileLength = fileFromCamera.length();
                    
                    if (saveImage(fileFromCamera, null, newFilePath, fileName, contentType, copyingFileLength))
                    {
                        retString = null; // no error
                    }
                    else
                    {
                        retString = "";
                    }
                }
                else if (sUrl[0] != null && sUrl[0].startsWith("content://"))
                {
                    // Gallery content URIs are not copied; this exact text is recognised in
                    // onPostExecute and shown on its own.
                    retString = getString(R.string.gallery_img);
                } else
                {
                     URL url = new URL(sUrl[0]);
                     connection = (HttpURLConnection) url.openConnection();
                     connection.connect();
	
	                 // expect HTTP 200 OK, so we don't mistakenly save error report instead of the file
	                 if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	                 {
	                     retString = "Server returned HTTP " + connection.getResponseCode() + " "+ connection.getResponseMessage();
	                     return retString;
	                 }

                    // Analyze the type from HTTP content type
                    // For image/jpeg, use .jpg extension
                    // Otherwise, use whatever follows the last /
                    // Without a /, use no extension
                    
                    String contentType = connection.getContentType();
                    String filenameExt = "";
                    
                    // Example: "image/jpeg" gives ".jpg", "image/png" gives ".png", and null or a
                    // type without a slash gives no extension.
                    if (contentType != null && contentType.endsWith("/jpeg")) {
                    	filenameExt = ".jpg";
                    }
                    else if (contentType != null && contentType.contains("/")) {
                    	// strip off first part
                        filenameExt = "." + contentType.substring(contentType.lastIndexOf("/") + 1);
                    }

                    // this will be the file name we display in its context
                    String filename = sUrl[0].substring(sUrl[0].lastIndexOf("/") + 1) + filenameExt;
                    // The name is the URL's last path segment plus that extension; for example,
                    // ".../abc" served as image/png becomes "abc.png".
                    File outputFile = new File(sdImageMainDirectory, filename);
                    if(outputFile.exists())
                    {
                        retString = getString(R.string.file_already_exists);
                        return retString;
                    }
                    
                    Log.i("aim", "ConversationSinglePhotoDisplayActivity() save getContentType(): " + connection.getContentType() + " to file:" + filename);

	                 // Returns -1 when the server sends no length, in which case the dialog never
	                 // leaves indeterminate mode.
	                 int fileLength = connection.getContentLength();
	                 double copyingFileLength = fileLength;
	
	
	                if (saveImage(null, connection, outputFile, filename, contentType, copyingFileLength))
	                {
	                    retString = null; // no error
	                }
	                else
	                {
	                    retString = "";
	                }
                }

                return retString;
            } catch (IOException e) {
            	e.printStackTrace();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            // Reached only after an IOException, which onPostExecute reports as a failed download.
            return "";
        }

        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Relies on onCreate having built mProgressDialog, which happens only for a non-empty
            // photo URL.
            mProgressDialog.show();
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // if we get here, length is known, now set indeterminate to false
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
            
        }

        @Override
        protected void onPostExecute(String result) {
            mProgressDialog.dismiss();
            if (result != null)
            {   
            	if(result.equalsIgnoreCase(getString(R.string.gallery_img)))
            	{
                    Toast.makeText(context,result, Toast.LENGTH_LONG).show();
            	}
            	else
            	{
            		Toast.makeText(context, getString(R.string.download_error)+" "+result, Toast.LENGTH_LONG).show();
            	}
            }
            else
            {
                // A null result means saveImage finished without error or cancellation.
                Toast.makeText(context, R.string.file_saved_toast, Toast.LENGTH_LONG).show();                    
            }
        }
    }



    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean handled = false;

        // GIFs get no menu, because returning false keeps it hidden. For other images, clearing
        // first stops items from being added again each time the menu is prepared.
        if (!isGif)
        {
            menu.clear();
            getMenuInflater().inflate(com.garrobex.mobile.aim.R.menu.conversation_single_photo_display_activity, menu);
            handled = true;
        }

        return handled;

    }
}
