/*
 * Runs a background thread that calls a FetchEvents request against the current URL and hands each
 * non-null response back to that object for processing, pausing between rounds. fetchEvents resets
 * the delay and URL and replaces any running thread, and interrupt cancels the pending request and
 * the thread together. The loop runs while the state is online. The FetchEvents object is locked
 * around both cancelling and processing so the two never overlap.
 */
package com.garrobex.mobile.aim.models;

import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.transactions.FetchEvents;
import com.garrobex.mobile.core.util.StringUtil;

import java.util.concurrent.Callable;

public class FetchEventsManager
{

	/**
	 * Pause between rounds while connected; setFetchEventsDelayMS changes it for later sleeps.
	 */
	private int mFetchDelayMS;
	private String mFetchUrl;

	private Thread mFetchThread;
	private Session mSession;
	/**
	 * Created on the first loop run and reused by every later thread, since it is never cleared.
	 */
	private FetchEvents mFetcher;
	private IdentityManager mIdentityManager;

	public FetchEventsManager(Session session)
	{
		mSession = session;
		mIdentityManager = session.getIdentityManager();
	}

	public synchronized void fetchEvents(String fetchUrl, Handler handler )
	{
		if ( Globals.tracing() )
			Log.d( "aim", "FetchEventsManager#fetchEvents(): " + fetchUrl );

		// Each call restarts at 500 ms. A running thread is interrupted and dropped first. No
		// thread starts unless the session is connected, and a started thread exits at once unless
		// the state is online.
		mFetchDelayMS = 500;
		mFetchUrl = fetchUrl;

		// If thread is already running, restart fetch with new URL
		if ( mFetchThread != null )
			interrupt();

		// otherwise, create and start fetch thread
		if ( mFetchThread == null && mSession != null && mSession.isConnected() )
		{
			mFetchThread = new Thread( new Runnable() {
				public void run()
				{
					if ( Globals.tracing() )
						Log.d( "aim", "FetchEventsManager#fetchEvents() FETCHER Begin Loop");
					fetchLoop();
					if ( Globals.tracing() )
						Log.d( "aim", "FetchEventsManager#fetchEvents() FETCHER End Loop");
				}
			} );
			mFetchThread.start();
		}
	}

	/**
	 * Case is ignored, so a change of case alone neither stores the URL nor updates the saved
	 * identity; a real change is also persisted.
	 */
	public synchronized void setFetchUrl( String fetchUrl ) 
	{
		if ( !StringUtil.equalsIgnoreCase( mFetchUrl, fetchUrl ) )
		{
			mFetchUrl = fetchUrl;
			
			if ( mIdentityManager != null )
			{
				synchronized (mIdentityManager)
				{
					mIdentityManager.updateCurrentIdentitySessionInfo( fetchUrl );
				}
			}
		}
	}

	public synchronized String getFetchUrl()
	{
		return mFetchUrl;
	}
	
	public synchronized void setFetchEventsDelayMS( int fetchDelayMS )
	{
		mFetchDelayMS = fetchDelayMS;
	}

	/**
	 * The old thread may still be finishing its current step, but isFetchThreadAlive reports false
	 * once the reference is cleared.
	 */
	public synchronized void interrupt()
	{
		if ( mFetchThread != null )
		{
			if ( Globals.tracing( 1 ) )
				Log.d( "aim", "FetchEventsManager#interrupt(" + mFetchThread.getId() + ") FETCHER: calling interrupt on fetchloop" );

			if ( mFetcher != null )
			{
				// cause blocking read to timeout & return
				synchronized ( mFetcher )
				{
					if ( Globals.tracing( 1 ) )
						Log.d( "aim", "FetchEventsManager#interrupt(" + mFetchThread.getId() + ") FETCHER: cancel fetchUrl request" );
					mFetcher.cancelRequest();
				}
			}

			mFetchThread.interrupt();

			mFetchThread = null;
		}
	}

	public boolean isFetchThreadAlive()
	{
		return mFetchThread == null ? false : mFetchThread.isAlive();
	}

	private boolean isKeepGoing()
	{
		// Keep going as long as we are online.

		return ( mSession.getSessionState().equals( "online" ) );
	}

	protected void fetchLoop()
	{
		long tid = Thread.currentThread().getId();
		if ( Globals.tracing( 1 ) )
			Log.d( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER thread started" );

		if ( mFetcher == null )
		{
			mFetcher = new FetchEvents(this);
		}

		// Called directly on the loop thread, so its exceptions reach the catch blocks below.
		Callable<String> worker = new Callable<String>() {
			@Override
			public String call() throws Exception
			{
				if ( Globals.tracing() )
					Log.d("aim", "FetchEventsManager#fetchLoop() Begin FETCHER");
				
				String val = mFetcher.run();
				
				if ( Globals.tracing() )
					Log.d("aim", "FetchEventsManager#fetchLoop() End FETCHER");
				
				return val;
			}
		};

		while ( isKeepGoing() )
		{
			try
			{
				if ( Globals.tracing( 1 ) )
					Log.i( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER HTTP request: " + mFetchUrl );
				String response = worker.call();


				if ( Globals.tracing( 1 ) )
					Log.d( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER received HTTP response" );
				if ( response != null && mFetcher != null )
				{
					synchronized ( mFetcher )
					{
						mFetcher.processResponse(response);
					}
				}

				// A disconnected state ends the loop before the delay; other non-online states end
				// it at the next check.
				if ( mSession.getSessionState().equals( "disconnected" ) )
				{
					break;
				}
			}
			catch ( InterruptedException ie )
			{
				Log.e( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER: caught exception", ie );
				break;
			}
			catch ( Exception e )
			{
				// log and fall through to the delay before the next fetch
				Log.e( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER: caught exception", e );
			}
			
			try
			{
				// If an interrupt during the request left the flag set, this sleep throws at once
				// and the loop ends. When not connected, the pause is a fixed 1000 ms.
				if ( mSession.isConnected() )
				{
					if ( Globals.tracing( 1 ) )
						Log.d( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER: fetchLoop: sleeping for " + mFetchDelayMS + "ms" );
					Thread.sleep( mFetchDelayMS );
				}
				else
				{
					if ( Globals.tracing( 1 ) )
						Log.d("aim", "FetchEventsManager#fetchloop() FETCHER: Continuing Thread from FetchEventsManager" );
					Thread.sleep( 1000 );
				}
			}
			catch ( InterruptedException ie )
			{
				break;
			}
			catch ( Exception e )
			{
				Log.e( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER(b): caught exception: ", e );
			}
		}

		if ( Globals.tracing( 1 ) )
			Log.d( "aim", "FetchEventsManager#fetchLoop(" + tid + ") FETCHER: thread exiting" );
	}

}
