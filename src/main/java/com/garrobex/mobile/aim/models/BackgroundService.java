/*
 * Android service that, when created while the session is offline, restarts a signed session from
 * the last identity's stored token and session key. A static flag is set in onStart and cleared in
 * onDestroy, and startService and stopService use it to skip redundant intents. Globals holds the
 * running instance for the same span.
 */
package com.garrobex.mobile.aim.models;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;

public class BackgroundService extends Service
{

	private IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		public BackgroundService getService() {
			return BackgroundService.this;
		}
	}

	public BackgroundService() {
		super();
	}
	@Override
	public void onCreate() {
	    super.onCreate();

	    Session mSession = Globals.getSession();

	    if (Globals.tracing(4)){
	    	Log.d("aim", "BackgroundService#onCreate() isOffline()="+mSession.isOffline());
	    }

	    // The persisted aim id picks the identity, which is made current before the session
	    // starts, using the persisted invisible flag (false if none was saved). An empty aim id
	    // leaves the session offline.
	    if (mSession.isOffline()){
		    String aimId = Globals.getPermState("currentAimId");

		    if (aimId.length() > 0){
		    	boolean invisible = Globals.getPermStateBoolean("currentAimIdIsInvisible", false);

		    	IdentityManager mgr = mSession.getIdentityManager();
		    	IdentityPreference p = mgr.getIdentityWithAimId(aimId);
	   			mgr.setCurrentIdentity(p);

		    	if (Globals.tracing()){
			    	Log.d("aim", "BackgroundService#onCreate(): Restarting Session.  Re-establish session: " + aimId);
			    	Log.d("aim", "BackgroundService#onCreate(): isInvisible="+invisible+" identity="+p+" token="+p.getAuthToken()+" sessionKey="+p.getSessionKey());
		    	}

		    	if ( mSession.getAuthenticationManager() != null )
		    		mSession.getAuthenticationManager().startSignedSession( p.getAuthToken(), p.getSessionKey(), invisible );
		    	else if ( Globals.tracing() )
					Log.e( "aim", "BackgroundService#onCreate() Unable to call Start Session: Authentication Manager is null" );
		    }
	    }
	}

	/**
	 * Static, so it is shared by all instances; it is set in onStart, not onCreate, so it stays
	 * false until the first start command.
	 */
	private static boolean sStarted = false;
	@Override
	public void onStart(
			Intent intent,
			int startId )
	{

		super.onStart(intent, startId);

		if ( Globals.tracing( 4 ) )
			Log.d("aim", "BackgroundService.onStart()");

		Globals.sBackgroundService = this;
        sStarted = true;
	}

	@Override
	public void onDestroy()
	{
		if ( Globals.tracing( 4 ) )
			Log.d("aim", "BackgroundService.onDestroy()");
		
		sStarted = false;
		Globals.sBackgroundService = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		
		super.onLowMemory();
	}

	public static boolean isStarted( )
	{
		return sStarted;
	}

	public static void startService( )
	{
		if ( !sStarted )
		{
			Intent svcIntent = new Intent(Globals.sContext, BackgroundService.class);
			Globals.sContext.startService(svcIntent);
		}
	}

	public static void stopService( )
	{
		if ( sStarted )
		{
			Intent svcIntent = new Intent(Globals.sContext, BackgroundService.class);
			Globals.sContext.stopService(svcIntent);
		}
	}

	/**
	 * The LocalBinder's getService hands in-process clients this instance directly.
	 */
	@Override
	public IBinder onBind(
			Intent intent )
	{
		return mBinder;
	}

}
