/*
 * Copies a named database file from the app's private databases directory to an AIM_debug folder
 * on external storage, off the UI thread. doInBackground returns an empty string on success or an
 * error message otherwise. onPostExecute turns that string into a log entry and a long toast.
 */
package com.garrobex.mobile.aim.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CopyDatabaseToExternalStorage extends AsyncTask<String, Void, String> 
{
	/**
	 * Used both to find the package's database path and to show the result toast.
	 */
	Context context;

	public CopyDatabaseToExternalStorage(Context context) 
	{
		this.context = context;
	}

	@Override
	protected String doInBackground(String... db_name) 
	{
		String err = "";
		
		try 
		{
			File sd = Environment.getExternalStorageDirectory();
			if (sd.canWrite()) 
			{
			    // Only the first argument is used; it names both the source file and the copy, so
			    // the copy keeps the same file name.
			    File currentDB = new File(Environment.getDataDirectory(), "/data/" + context.getPackageName() + "/databases/" + db_name[0]);
			    File exportDBDir = new File(sd, "AIM_debug");
			    if (!exportDBDir.exists())
			    {
			    	exportDBDir.mkdirs();
			    }
			    
			    File backupDB = new File(exportDBDir, db_name[0]); 
	
			    FileInputStream fis = new FileInputStream(currentDB);
			    FileChannel src = fis.getChannel();
			    FileOutputStream fos = new FileOutputStream(backupDB);
			    FileChannel dst = fos.getChannel();
			    // Copies src.size() bytes from the start of the source, replacing any earlier copy
			    // because FileOutputStream truncates the target.
			    dst.transferFrom(src, 0, src.size());
			    src.close();
			    dst.close();
			    fis.close();
			    fos.close();
			}
			else
			{
			    err = "backupDatabase() External storage is not writable";
			}
		} 
		catch (FileNotFoundException e) 
		{
		    err = "backupDatabase() File Not Found: " + e.getMessage();
		    
		}
		catch (IOException e) 
		{
		    err = "backupDatabase() IO Exception: " + e.getMessage();
		    
		} 
		catch (Exception e)
		{
		    err = "backupDatabase() Exception: " + e.getMessage();
		}
		
		return err;
	}
	
	@Override
	protected void onPostExecute(String result) 
	{
		super.onPostExecute(result);
		String s;
		if (result.length()>0) {
			Log.e("aim", result);
			s = "Backup FAILED\n" + result;
		} else {
			s = "Backup SUCCESSFUL!";
		}
		Toast.makeText(context, s, Toast.LENGTH_LONG).show();
	}	
}
