/*
 * After install registers it under the media store authority, each insert reads the file path from
 * the _data column and returns a content uri numbered by a running counter. It also tells the
 * shadow of the content resolver that opening an output stream on that uri opens that file for
 * writing. Query, getType, delete and update answer null or zero, so only inserts and later writes
 * through the returned uris have any effect.
 */
package com.garrobex.mobile.aim;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;

/**
 * A stand-in for the system's media store (another app) as an app that targets API 27 sees it:
 * an insert names the file in its _data column, and the uri it returns opens that file for
 * writing. Robolectric's own media store refuses _data, as it does for newer apps.
 */
public class LegacyMediaStore extends ContentProvider
{
	/**
	 * The last id handed out: the first insert returns the given uri with /1 appended, the next
	 * /2. It is read and changed only inside the synchronized insert.
	 */
	private int mCount;

	/** Puts this media store in place of Robolectric's. */
	public static void install()
	{
		// This has to run before the app inserts, because inserts made earlier reach Robolectric's
		// provider, which rejects _data.
		Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values)
	{
		// If the values carry no _data, getAsString gives null and the File constructor throws a
		// NullPointerException.
		final File file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
		Uri item = ContentUris.withAppendedId(uri, ++mCount);
		// The file is opened anew on each call to the resolver's openOutputStream, not here, so a
		// missing directory shows up only then, as an UncheckedIOException.
		shadowOf(getContext().getContentResolver()).registerOutputStreamSupplier(item, () -> {
			try
			{
				return new FileOutputStream(file);
			}
			catch (FileNotFoundException e)
			{
				throw new UncheckedIOException(e);
			}
		});
		return item;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
