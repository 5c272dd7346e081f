package com.garrobex.mobile.models;

import android.os.Handler;
import android.util.Log;

import com.garrobex.mobile.Globals;
import com.garrobex.mobile.transactions.FetchEvents;

import java.util.concurrent.Callable;

/**
 * Manages periodic fetch events requests
 */
class FetchEventsManager
{
	private Session mSession;
	private Thread mFetchThread;
	private String mFetchUrl;
	/**
	 * Counts fetchEvents calls made while the thread is running. Each pass of the inner loop
	 * consumes one. The thread exits when the count is zero or the session is no longer online.
	 */
	private int mFetchThreadLock; //Used to signal an additional request while thread is running

	public FetchEventsManager()
	{
		mSession = Globals.getSession();
	}

	/**
	 * Initiate a fetch request
	 */
	public void fetchEvents(final String url, Handler dispatchHandler)
	{
		synchronized (this)
		{
			// A running thread read mFetchUrl once when it started. A new url only takes effect
			// once the current thread has exited and a new one starts.
			mFetchUrl = url;
			if (mFetchThread == null)
			{				
				mFetchThread = new Thread(new Runnable()
											{
												@Override
												public void run() { fetchLoop(); }
											});
				mFetchThread.start();
			}
			else
			{
				//Thread already running
				mFetchThreadLock++;
			}
		}		
	}

	/**
	 * Interrupt the fetch thread
	 */
	public void interrupt()
	{
    	if (mFetchThread != null)
    	{
    		// An interrupt during the sleep is caught and logged in fetchLoop. It cuts the wait
    		// short but does not end the thread.
    		mFetchThread.interrupt();
    	}
	}

	/**
	 * @return true if periodic fetch events requests should continue
	 */
	private boolean isKeepGoing()
	{
		return (mSession.getSessionState().equals("online"));
	}

	/**
     * Worker method used to make periodic fetch events requests
     */
	protected void fetchLoop()
	{
		long id = Thread.currentThread().getId();
		if((Globals.sTrace & 1) != 0)
		{
			Log.d("libLifestream", "(" + id + ")fetchLoop: thread started");
		}

		final FetchEvents fetchEvents = new FetchEvents(mFetchUrl);

		Callable<StringBuffer> requestCall =  new Callable<StringBuffer>()
												{
													@Override
													public StringBuffer call() throws Exception
													{
														return (fetchEvents.run());
													}
												};

		// Once the session is no longer online, the thread exits and drops any counted requests.
		while (true)
		{
			while (isKeepGoing())
			{
				synchronized (this)
	            {
	                if (mFetchThreadLock > 0)
	                {
	                    mFetchThreadLock--;
	                }
	            }

				try
				{
					if((Globals.sTrace & 1) != 0)
					{
						Log.d("libLifestream", "(" + id + ")fetchLoop: HTTP request");
					}

					StringBuffer response = requestCall.call();
					if((Globals.sTrace & 1) != 0)
					{
						Log.d("libLifestream", "(" + id + ")fetchLoop: received HTTP response");
					}

					if (response != null)
					{
						if((Globals.sTrace & 1) != 0)
						{
							Log.d("libLifestream", "(" + id + ")fetchLoop: processing response");
						}
						fetchEvents.processResponse(response);

						// A "disconnected" state after processing a response ends polling at once,
						// without the sleep.
						if (mSession.getSessionState().equals("disconnected"))
						{
							break;
						}
					}
				}
				catch (Exception ex)
				{
					Log.e("libLifestream", "(" + id + ")fetchLoop: caught exception: " + ex);
					ex.printStackTrace();
				}
				
				try
				{
					// Waits the session's delay between requests. If the session is no longer
					// connected, it is marked "reconnecting" and polling stops.
					if(mSession.isConnected())
					{
						long sleepTimeForWaitMillis;
						sleepTimeForWaitMillis = mSession.getFetchEventsDelayMillis().intValue();
						if((Globals.sTrace & 1) != 0)
						{
							Log.d("libLifestream", "(" + id + ")fetchLoop: sleeping for " + sleepTimeForWaitMillis + "ms");
						}
						Thread.sleep(sleepTimeForWaitMillis);
					}
					else
					{
						mSession.setSessionState("reconnecting");
						break;
					}
				}
				catch (Exception e)
				{
					Log.e("libLifestream", "(" + id + ")fetchLoop: caught exception: " + e);
					e.printStackTrace();
				}
			}

			synchronized (this)
	        {
	            if (mFetchThreadLock == 0 || !isKeepGoing())
	            {
	                //Kill thread if no requests are waiting or the session is not online
	                mFetchThreadLock = 0;
	            	if((Globals.sTrace & 1) != 0)
	            	{
	            		Log.d("libLifestream", "(" + id + ")fetchLoop: thread exiting");
	            	}
	                // Cleared under the same lock as fetchEvents, so the next call starts a fresh
	                // thread.
	                mFetchThread = null;
	                return;
	            }
	        }
		}
	}
}
