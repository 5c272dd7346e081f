/*
 * Runs ContentResolver queries and inserts on AsyncQueryHandler's worker thread, and passes the
 * cursor of each finished query back to one listener on the thread that created the handler. The
 * listener reference is weak, so once the listener has been collected, a completed cursor is
 * closed instead of delivered.
 */
package com.garrobex.mobile.aim.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * AsyncQueryHandler that hands finished queries to its listener. The listener is held weakly, so
 * the handler does not keep a finished session or manager alive; a cursor that nobody receives is
 * closed here.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler
{
	private WeakReference<AsyncQueryListener> mListener;

	/**
	 * Receives the cursor of each finished query and owns it from then on.
	 */
	public interface AsyncQueryListener
	{
		void onQueryComplete(int token, Object cookie, Cursor cursor);
	}

	public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener)
	{
		super(resolver);
		mListener = new WeakReference<AsyncQueryListener>(listener);
	}

	/**
	 * Inserts values at uri in the background, with token -1 and no cookie.
	 */
	public void startInsert(Uri uri, ContentValues values)
	{
		// onInsertComplete is not overridden, so nothing reports back on the insert. Token -1 and
		// the null cookie only fill AsyncQueryHandler's signature.
		startInsert(-1, null, uri, values);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor)
	{
		AsyncQueryListener listener = mListener.get();
		if (listener != null)
		{
			listener.onQueryComplete(token, cookie, cursor);
		}
		else if (cursor != null)
		{
			cursor.close();
		}
	}
}
