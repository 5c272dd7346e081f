/*
 * Exercises the buddy-list content provider through the application's ContentResolver. It covers
 * the BuddyLists table keyed by login, the Users table keyed by login and user pair, selections on
 * update and delete, and item URIs of the form users/login/user. insertUser and userData are the
 * shared helpers, and userData runs a selection on both key columns. Each test runs against the
 * new application Robolectric creates for it.
 */
package com.garrobex.mobile.aim.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BuddyListContentProviderTest
{
	/**
	 * Set anew in setUp before each test, from that test's application.
	 */
	private ContentResolver mResolver;

	@Before
	public void setUp()
	{
		mResolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Uri insertUser(String login, String user, String data)
	{
		ContentValues values = new ContentValues();
		values.put(BuddyListContract.Users.LOGIN_AIM_ID, login);
		values.put(BuddyListContract.Users.USER_AIM_ID, user);
		values.put(BuddyListContract.Users.USER_DATA, data);
		return mResolver.insert(BuddyListContract.Users.CONTENT_URI, values);
	}

	private String userData(String login, String user)
	{
		// The selection names the columns literally, so these names must match the columns behind
		// the contract constants.
		Cursor c = mResolver.query(BuddyListContract.Users.CONTENT_URI, null, "login_aim_id=? AND user_aim_id=?",
				new String[] { login, user }, null);
		try
		{
			// Returns the first row's data, or null when no row matches; the cursor is closed on
			// both paths.
			return c.moveToFirst() ? c.getString(c.getColumnIndexOrThrow(BuddyListContract.Users.USER_DATA)) : null;
		}
		finally
		{
			c.close();
		}
	}

	@Test
	public void insertsQueriesAndReplacesBuddyListsPerLogin()
	{
		ContentValues values = new ContentValues();
		values.put(BuddyListContract.BuddyLists.LOGIN_AIM_ID, "alice");
		values.put(BuddyListContract.BuddyLists.BUDDY_LIST_DATA, "{\"groups\":[]}");
		Uri first = mResolver.insert(BuddyListContract.BuddyLists.CONTENT_URI, values);
		// The first insert gets row id 1, and its URI is the content URI with the id appended.
		assertEquals(BuddyListContract.BuddyLists.CONTENT_URI.toString() + "/1", first.toString());

		values.put(BuddyListContract.BuddyLists.BUDDY_LIST_DATA, "{\"groups\":[1]}");
		// A second insert for the same login is given a new id, 2, rather than reusing 1.
		Uri second = mResolver.insert(BuddyListContract.BuddyLists.CONTENT_URI, values);
		assertEquals(BuddyListContract.BuddyLists.CONTENT_URI.toString() + "/2", second.toString());

		Cursor c = mResolver.query(BuddyListContract.BuddyLists.CONTENT_URI, null, "login_aim_id=?",
				new String[] { "alice" }, null);
		// Only one row for alice remains after two inserts, and it holds the later data, so an
		// insert replaces the earlier row of the same login.
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals("{\"groups\":[1]}", c.getString(c.getColumnIndexOrThrow("buddy_list_data")));
		c.close();
	}

	@Test
	public void usersAreUniquePerLoginAndUser()
	{
		insertUser("alice", "bob", "v1");
		// The same login and user twice: the second insert replaces v1, as v2 reads back, while
		// carol/bob stays a separate row because the key is the pair.
		insertUser("alice", "bob", "v2");
		insertUser("carol", "bob", "other");
		assertEquals("v2", userData("alice", "bob"));
		assertEquals("other", userData("carol", "bob"));
	}

	@Test
	public void updateAndDeleteApplyTheSelection()
	{
		insertUser("alice", "bob", "v1");
		insertUser("carol", "dave", "v1");
		ContentValues values = new ContentValues();
		values.put(BuddyListContract.Users.USER_DATA, "v3");
		// The selection limits the update to alice's single row, and carol's row keeps v1.
		assertEquals(1, mResolver.update(BuddyListContract.Users.CONTENT_URI, values, "login_aim_id=?",
				new String[] { "alice" }));
		assertEquals("v1", userData("carol", "dave"));

		// Delete likewise removes only the selected row and reports a count of 1.
		assertEquals(1, mResolver.delete(BuddyListContract.Users.CONTENT_URI, "login_aim_id=?",
				new String[] { "alice" }));
		assertEquals(null, userData("alice", "bob"));
		assertEquals("v1", userData("carol", "dave"));
	}

	@Test
	public void itemUrisSelectByLoginAndUser()
	{
		insertUser("alice", "bob", "v1");
		insertUser("alice", "carol", "v1");
		// The content URI with /alice/bob appended addresses one user row, and getType reports the
		// item MIME type for it.
		Uri item = BuddyListContract.Users.CONTENT_URI.buildUpon().appendPath("alice").appendPath("bob").build();
		assertEquals(BuddyListContract.Users.CONTENT_TYPE_ITEM, mResolver.getType(item));
		Cursor c = mResolver.query(item, null, null, null, null);
		assertEquals(1, c.getCount());
		c.close();
		// Deleting by item URI removes only alice/bob; alice/carol stays.
		assertEquals(1, mResolver.delete(item, null, null));
		assertEquals("v1", userData("alice", "carol"));

		// A login alone (users/alice) and an unknown table path both fall outside the routes, so
		// query must throw UnsupportedOperationException with a message that begins with Unknown
		// uri.
		for (Uri unknown : new Uri[] { BuddyListContract.Users.CONTENT_URI.buildUpon().appendPath("alice").build(),
				Uri.parse("content://" + BuddyListContract.CONTENT_AUTHORITY + "/groups") })
		{
			try
			{
				mResolver.query(unknown, null, null, null, null);
				fail(unknown + " matches no route");
			}
			catch (UnsupportedOperationException expected)
			{
				assertTrue(expected.getMessage().startsWith("Unknown uri"));
			}
		}
	}
}
