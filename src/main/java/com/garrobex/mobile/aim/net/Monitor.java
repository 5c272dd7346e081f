/*
 * Tracks whether the device has a usable network connection and dispatches a NetworkEvent when
 * that changes. A single shared instance registers a connectivity broadcast receiver. Each
 * broadcast re-runs check(), which honours a wifi-only preference, and compares the result with
 * the cached mLastKnownState. A loss is reported at once, but a recovery is confirmed only after a
 * 2000 ms delay on Globals.sHandler. The cached state is changed only by the receiver, its delayed
 * runnable and fireNetworkEventOnWifiSeting.
 */
package com.garrobex.mobile.aim.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.garrobex.mobile.aim.Globals;
import com.garrobex.mobile.aim.events.NetworkEvent;
import com.garrobex.mobile.aim.models.AIMPreferenceManager;

public class Monitor
{
	private static Monitor sharedInstance_;

	private ConnectivityManager mConnectivityManager;
	private AIMPreferenceManager mAIMPreferenceManager;

	private boolean mLastKnownState;
	/**
	 * Holds the pending delayed recovery check, or null when none is queued; each broadcast
	 * cancels it before deciding again.
	 */
	private Runnable mLastRunnable;

	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(Globals.tracing())
			{
				Log.i("aim", "Monitor#onReceive() Received a Connectivity Service Intent: " + intent.getExtras().toString());
			}
			
			// Cancelling first means a recovery is reported only 2000 ms after the last broadcast
			// that saw the network up. For example, the network is up at t=0 and a broadcast
			// arrives at t=1s: the check is rescheduled for t=3s. If the network dropped by t=1s,
			// check() matches the still-false cached state and no event fires.
			if(mLastRunnable != null)
			{
				if(Globals.tracing())
				{
					Log.d("aim", "Monitor#onReceive() Removed delayed NetworkEvent(on)");
				}
				Globals.sHandler.removeCallbacks(mLastRunnable);
				mLastRunnable = null;
			}

			boolean stateNow = check();
			if(mLastKnownState != stateNow)
			{
				if(stateNow)
				{
					/* when the network is back online we play the waiting game, we don't handle any
					 * further network events until a event wait time fires.
					 * */
					Runnable r = new Runnable()
					{
						public void run()
						{
							mLastRunnable = null;
							if(Globals.tracing())
							{
								Log.d("aim", "Monitor#onReceive() Handling NetworkEvent(on) after delay");
							}

							// Re-checks rather than trusting stateNow, so a drop during the delay
							// that sent no broadcast still cancels the "connected" event.
							boolean newStateNow = check();
							if(mLastKnownState != newStateNow)
							{
								mLastKnownState = newStateNow;
								fireChangeEvent();
							}
						}
					};
					Globals.sHandler.postDelayed(r, 2000);
					mLastRunnable = r;
				}
				else
				{
					mLastKnownState = stateNow;
					fireChangeEvent();
				}
			}
		}
	};

	private Monitor()
	{
		Globals.sContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		mConnectivityManager = (ConnectivityManager) Globals.sContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Seeds the cached state so the first broadcast is compared with reality; check() needs
		// mConnectivityManager, so the previous line must run first.
		mLastKnownState = check();
	}

	public static Monitor getSharedInstance()
	{
		if(null == sharedInstance_)
		{
			sharedInstance_ = new Monitor();
		}
		return sharedInstance_;
	}

	/**
	 * Returns the cached value, which can stay false for up to 2000 ms after the network returns.
	 */
	public boolean isAvailable()
	{
		return mLastKnownState;
	}

	/**
	 * Re-evaluates and fires even when the state is unchanged, and leaves any pending delayed
	 * check queued.
	 */
	public void fireNetworkEventOnWifiSeting()
	{
		mLastKnownState = check();
		fireChangeEvent();
	}

	private boolean check() 
	{
		boolean ret = false;
		NetworkInfo i=null;
		// When the "wifi" flag in "wifi_only_pref" is true, only the wifi network counts, so
		// mobile data alone reads as offline.
		if(Globals.sContext.getSharedPreferences("wifi_only_pref", Context.MODE_PRIVATE).getBoolean("wifi",false))
		{
			 i = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		}
		else
		{
			 i = mConnectivityManager.getActiveNetworkInfo();
		}
		// No network info, which getActiveNetworkInfo gives when nothing is active, counts as
		// disconnected.
		if(null != i)
		{
			ret = i.isConnected(); 
		}

		return ret;
	}

	private void fireChangeEvent()
	{
		if(Globals.tracing())
		{
			Log.d("aim", "Monitor#fireChangeEvent() Network is " + (mLastKnownState? "UP" : "DOWN"));
		}
		// With no event manager the change is still cached but nobody is told.
		if(null != Globals.sEventManager)
		{
			Globals.sEventManager.dispatchEvent(new NetworkEvent(mLastKnownState? "connected" : "disconnected"));
		}
	}
}
