/*
 * Serves content-resolver reads and writes on the buddy_lists and users tables of
 * BuddyListDatabase. sUriMatcher maps each URI to a table-wide or single-item code. query, update
 * and delete all go through buildSelection, which picks the table and, for item URIs, adds a
 * filter built from the path segments before the caller's selection is applied through
 * SelectionBuilder. insert accepts only table-wide URIs. getType maps the same codes to the MIME
 * types in BuddyListContract.
 */
package com.garrobex.mobile.aim.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.garrobex.mobile.aim.utils.SelectionBuilder;

import java.util.List;

public final class BuddyListContentProvider extends ContentProvider
{

	private static final int URI_MATCH_CODE_BUDDY_LISTS = 1;

	private static final int URI_MATCH_CODE_BUDDY_LISTS_ITEM = 2;

	private static final int URI_MATCH_CODE_USERS = 3;

	private static final int URI_MATCH_CODE_USERS_ITEM = 4;

	private BuddyListDatabase mOpenHelper;

	/**
	 * Built once at class load; any URI not registered matches NO_MATCH and falls into a default
	 * branch that throws UnsupportedOperationException.
	 */
	private static final UriMatcher sUriMatcher = buildUriMatcher();

	@Override
	public boolean onCreate()
	{
		final Context context = getContext();
		// Only constructs the helper; SQLiteOpenHelper opens or creates the file on the first
		// getReadableDatabase or getWritableDatabase call.
		mOpenHelper = new BuddyListDatabase(context);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		// An unmatched URI throws from buildSelection before the query runs.
		final SelectionBuilder builder = this.buildSelection(uri);
		if (builder != null)
		{
			return builder.where(selection, selectionArgs).query(db, projection, sortOrder);
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		Uri returnUri = null;
		// A null uri or values skips the insert and returns null instead of throwing.
		if (uri != null && values != null)
		{
			SQLiteDatabase db = mOpenHelper.getWritableDatabase();
			final int match = sUriMatcher.match(uri);
			switch (match)
			{
			case URI_MATCH_CODE_BUDDY_LISTS:
			{
				// insertOrThrow raises SQLException on failure instead of returning -1. Because of
				// the table's ON CONFLICT REPLACE, an existing login_aim_id is replaced rather
				// than rejected.
				long id = db.insertOrThrow(BuddyListDatabase.Tables.BUDDY_LISTS_TABLE, null, values);
				returnUri = BuddyListContract.BuddyLists.buildUriForItem((int) id);
				break;
			}
			case URI_MATCH_CODE_USERS:
			{
				long id = db.insertOrThrow(BuddyListDatabase.Tables.USERS_TABLE, null, values);
				returnUri = BuddyListContract.Users.buildUriForItem((int) id);
				break;
			}
			// Item URIs land here too, since inserts only target a whole table.
			default:
			{
				throw new UnsupportedOperationException("Unknown uri: " + uri);
			}
			}
		}
		return returnUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final SelectionBuilder builder = this.buildSelection(uri);
		if (builder != null)
		{
			// The URI and the caller's selection together decide which rows are deleted, and the
			// same holds for update().
			return builder.where(selection, selectionArgs).delete(db);
		}
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		final SelectionBuilder builder = this.buildSelection(uri);
		if (builder != null)
		{
			return builder.where(selection, selectionArgs).update(db, values);
		}
		return 0;
	}

	private SelectionBuilder buildSelection(Uri uri)
	{
		// A fresh builder per call, so no filter carries over between requests.
		SelectionBuilder builder = new SelectionBuilder();
		final int match = sUriMatcher.match(uri);
		switch (match)
		{
		case URI_MATCH_CODE_BUDDY_LISTS:
		{
			return builder.table(BuddyListDatabase.Tables.BUDDY_LISTS_TABLE);
		}
		case URI_MATCH_CODE_BUDDY_LISTS_ITEM:
		{
			final String selection = buildSelectionStringForItem(uri);
			if (selection != null)
			{
				return builder.table(BuddyListDatabase.Tables.BUDDY_LISTS_TABLE).where(selection);
			}
			// Reached only when the helper returns null for the item path.
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		case URI_MATCH_CODE_USERS:
		{
			return builder.table(BuddyListDatabase.Tables.USERS_TABLE);
		}
		case URI_MATCH_CODE_USERS_ITEM:
		{
			final String selection = buildSelectionStringForItem(uri);
			if (selection != null)
			{
				return builder.table(BuddyListDatabase.Tables.USERS_TABLE).where(selection);
			}
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		default:
		{
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}

	}

	/**
	 * Counts the path segments of the uri after the table's. Exactly one segment filters on
	 * login_aim_id, exactly two also filter on user_aim_id, and any other count returns null. Values
	 * are quoted by sqlEscapeString, for example o'n becomes 'o''n'.
	 */
	private String buildSelectionStringForItem(Uri uri)
	{
		String selection = null;
		if (uri != null)
		{
			List<String> pathSegments = uri.getPathSegments();
			// A URI with no path segments leaves the selection null.
			if (pathSegments != null && !pathSegments.isEmpty())
			{
				// Drops the first segment, the table name, so only the id segments are counted.
				pathSegments = pathSegments.subList(1, pathSegments.size());
				if (pathSegments.size() == 1)
				{
					// one segment: the login aim id
					String loginAimId = pathSegments.get(0);
					selection = "login_aim_id=" + DatabaseUtils.sqlEscapeString(loginAimId);
				}
				else if (pathSegments.size() == 2)
				{
					// two segments: the login aim id and the user aim id
					String loginAimId = pathSegments.get(0);
					String userAimId = pathSegments.get(1);
					selection = "login_aim_id=" + DatabaseUtils.sqlEscapeString(loginAimId)
							+ " AND user_aim_id=" + DatabaseUtils.sqlEscapeString(userAimId);
				}
			}
		}
		return selection;
	}

	@Override
	public String getType(Uri uri)
	{
		String mimeType;
		// Uses the same four codes as buildSelection, so a URI that getType accepts is also
		// accepted by query.
		final int match = sUriMatcher.match(uri);
		switch (match)
		{
		case URI_MATCH_CODE_BUDDY_LISTS:
		{
			mimeType = BuddyListContract.BuddyLists.CONTENT_TYPE;
			break;
		}
		case URI_MATCH_CODE_BUDDY_LISTS_ITEM:
		{
			mimeType = BuddyListContract.BuddyLists.CONTENT_TYPE_ITEM;
			break;
		}
		case URI_MATCH_CODE_USERS:
		{
			mimeType = BuddyListContract.Users.CONTENT_TYPE;
			break;
		}
		case URI_MATCH_CODE_USERS_ITEM:
		{
			mimeType = BuddyListContract.Users.CONTENT_TYPE_ITEM;
			break;
		}
		default:
		{
			throw new UnsupportedOperationException("Unknown uri: " + uri);
		}
		}
		return mimeType;
	}

	private static UriMatcher buildUriMatcher()
	{
		final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
		final String authority = BuddyListContract.CONTENT_AUTHORITY;

		matcher.addURI(authority, BuddyListContract.PATH_BUDDY_LISTS, URI_MATCH_CODE_BUDDY_LISTS);
		matcher.addURI(authority, BuddyListContract.PATH_BUDDY_LISTS + "/*", URI_MATCH_CODE_BUDDY_LISTS_ITEM);
		matcher.addURI(authority, BuddyListContract.PATH_USERS, URI_MATCH_CODE_USERS);
		matcher.addURI(authority, BuddyListContract.PATH_USERS + "/*/*", URI_MATCH_CODE_USERS_ITEM);
		return matcher;
	}

}
