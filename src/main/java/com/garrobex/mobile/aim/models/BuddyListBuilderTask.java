/*
 * Builds a new BuddyListProxy from a buddy list and the previous proxy on a background thread,
 * then hands it to the listener on the main thread in onPostExecute; with no listener the result
 * is dropped.
 */
package com.garrobex.mobile.aim.models;

import android.os.AsyncTask;

import com.garrobex.mobile.aim.data.BuddyList;
import com.garrobex.mobile.aim.ui.data.BuddyListProxy;

class BuddyListBuilderTask extends AsyncTask<Void, Void, Void>
{
	private Listener mListener;
	private BuddyList mBuddyList;
	private BuddyListProxy mBuddyListProxy;

	public BuddyListBuilderTask(
			BuddyList buddyList,
			BuddyListProxy oldProxy,
			Listener listener )
	{
		mBuddyList = buddyList;
		// Holds the old proxy until doInBackground replaces it with the new one.
		mBuddyListProxy = oldProxy;
		mListener = listener;
	}

	@Override
	protected Void doInBackground(
			Void... params )
	{
		mBuddyListProxy = new BuddyListProxy( mBuddyList, mBuddyListProxy );
		return null;
	}

	@Override
	protected void onPostExecute(
			Void unused )
	{
		if ( mListener != null )
			mListener.onCompleted( mBuddyListProxy );
		super.onPostExecute( unused );
	}

	public interface Listener
	{
		void onCompleted(
				BuddyListProxy buddyListProxy );
	}
}
